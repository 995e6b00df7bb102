/*
 * Runs BluetoothTransferClient joined to a BleScanner on a plain Robolectric activity, with tags
 * registered through Tag.add, and records every state change as "address state" in states. Each
 * test queues work on the client — an image, an address change or settings — and then await() runs
 * the main looper until the expected state appears for an address. It fails after 20 s, listing
 * the states seen so far. Tags are static, so tearDown stops the client and clears them.
 */
package com.prileren.BluetoothleTransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;

import com.prileren.BluetoothleTransfer.ByteUtils.ClientState;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.scan.BleScanner;
import tag.Tag;

/**
 * BluetoothTransferClient joined to a BleScanner as MainActivity joins them, talking to stand-in
 * tags.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferClientTest {
    private final List<String> states = new ArrayList<>();
    private BluetoothTransferClient client;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        BleScanner scanner = new BleScanner(activity);
        scanner.init();
        // Progress reports are ignored; only state changes are recorded.
        client = new BluetoothTransferClient(activity, scanner, new TransferListener() {
            @Override
            public void onProgress(String address, float percentage, int blockNumber) {
            }

            @Override
            public void onStateChanged(String address, ClientState state) {
                states.add(address + " " + state);
            }
        });
    }

    @After
    public void tearDown() {
        client.stop();
        Tag.clear();
    }

    private void await(String address, ClientState state) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!states.contains(address + " " + state)) {
            assertTrue(address + " never " + state + ": " + states, System.currentTimeMillis() < end);
            // idle() runs the tasks already due on the looper; the 20 ms sleep lets work from
            // other threads reach it.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static RemoteDeviceSetting setting() {
        RemoteDeviceSetting setting = new RemoteDeviceSetting();
        // Fixed values, so that two calls produce equal toBytes(), which findsEachServiceVariant
        // relies on.
        setting.time = 1700000000;
        setting.x = 3;
        return setting;
    }

    @Test
    public void sendsImageInBlocks() throws Exception {
        Tag tag = Tag.add("T1", "11:22:33:44:55:66", 0x08, 90, "fef0");
        int[] pixels = new int[212 * 104];
        // Seed 1 gives the same black and white noise on every run.
        Random random = new Random(1);
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = random.nextBoolean() ? 0xFF000000 : 0xFFFFFFFF;
        Bitmap bitmap = Bitmap.createBitmap(pixels, 212, 104, Bitmap.Config.ARGB_8888);
        // The expectation is converted from a copy, so it does not share the Bitmap handed to
        // sendBitmap.
        byte[] expected = BitmapToBytesAdapter.convert(0x08, bitmap.copy(Bitmap.Config.ARGB_8888, false));

        client.sendBitmap(tag.address, bitmap, 0x08);

        await(tag.address, ClientState.ClientCompleteDeviceDisconnectedPositive);
        assertTrue(states.contains(tag.address + " " + ClientState.ClientBlockSize244));
        // More than 244 bytes sent means the image needed more than one block.
        assertTrue(tag.image.length > 244);
        assertArrayEquals(expected, tag.inflated);
    }

    @Test
    public void changesAddressThenAnswersThere() throws Exception {
        Tag tag = Tag.add("T1", "11:22:33:44:55:66", 0x08, 90, "fef0");
        RemoteDeviceSetting setting = setting();
        // In UTF-8 this text is 5 bytes, the value the test expects at settings[17].
        setting.qrcode = "\u00e9t\u00e9";

        // The old address is written with dots yet must still reach the tag at 11:22:33:44:55:66.
        // The settings are queued for the new address, so they can only arrive after the tag has
        // moved there.
        client.enqueueNewAddress("11.22.33.44.55.66", "AA:BB:CC:DD:EE:01");
        client.enqueueSettings("AA:BB:CC:DD:EE:01", setting);

        await("11:22:33:44:55:66", ClientState.ClientSetNewAddressOK);
        await("AA:BB:CC:DD:EE:01", ClientState.ClientExitRemoteDeviceSettingRequestResponse);
        assertNull(Tag.at("11:22:33:44:55:66"));
        assertSame(tag, Tag.at("AA:BB:CC:DD:EE:01"));
        assertArrayEquals(setting.toBytes(), tag.settings);
        assertEquals(23, tag.settings.length);
        assertEquals(5, tag.settings[17]);
    }

    @Test
    public void findsEachServiceVariant() throws Exception {
        Tag fd = Tag.add("FD", "00:00:00:00:00:FD", 0x08, 90, "fdf0");
        Tag fc = Tag.add("FC", "00:00:00:00:00:FC", 0x08, 90, "fcf0");
        // A tag with a null service must end in ClientServiceMissingOnPeripheral rather than
        // receiving settings.
        Tag.add("NO", "00:00:00:00:00:00", 0x08, 90, null);

        for (Tag tag : Tag.all())
            client.enqueueSettings(tag.address, setting());

        await(fd.address, ClientState.ClientExitRemoteDeviceSettingRequestResponse);
        await(fc.address, ClientState.ClientExitRemoteDeviceSettingRequestResponse);
        await("00:00:00:00:00:00", ClientState.ClientServiceMissingOnPeripheral);
        // The fcf0 variant must receive exactly the bytes of a fresh setting().
        assertArrayEquals(setting().toBytes(), fc.settings);
    }

    @Test
    public void absentAddressTimesOut() throws Exception {
        // No tag has this address, so the connection must time out.
        client.enqueueSettings("00:00:00:00:00:99", setting());

        await("00:00:00:00:00:99", ClientState.ClientDeviceConnectTimeout);
    }
}
