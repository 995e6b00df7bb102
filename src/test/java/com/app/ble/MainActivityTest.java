/*
 * Tests MainActivity only through its Flutter channels. Before each test, Bluetooth permissions
 * are granted, the adapter is enabled and one tag, ESL at ADDRESS, is registered; then the
 * activity is built and the device and event channels are collected into devices and events.
 * call() invokes a method on the bluetooth channel and returns whatever answer has arrived by the
 * time invokeMethod returns. await() then drives the main looper until an expected message shows
 * up. tearDown destroys the activity and resets the static typeface and tag list so nothing
 * carries over to the next test.
 */
package com.app.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.WindowManager;

import app.label.element.BaseElement;

import com.prileren.BluetoothleTransfer.BitmapToBytesAdapter;
import com.prileren.BluetoothleTransfer.BluetoothTransferClient;
import com.prileren.BluetoothleTransfer.ByteUtils.ClientState;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tag.Tag;

/**
 * The jobs through MainActivity's channels, called as the Dart side does through the messenger.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  static final String ADDRESS = "AA:BB:CC:00:00:01";
  /**
   * The value call() returns for notImplemented; tests recognise it by identity with assertSame.
   */
  static final Object NOT_IMPLEMENTED = new Object();
  // 212x104: a black 50x50 square at the top left, a QR code and a line of text below them.
  static final String LABEL = ("{'type':0,'backgroundColor':'#FFFFFF','items':["
      + "{'type':3,'x':0,'y':0,'width':50,'height':50,'color':'#000000'},"
      + "{'type':1,'x':150,'y':0,'width':60,'height':60,'content':'https://example.com/label/0001'},"
      + "{'type':0,'x':0,'y':60,'width':212,'height':40,'content':'Hello','fontSize':30,'fontFamily':'f',"
      + "'fontColor':'#000000','textAlign':'left','textDecoration':'none'}]}").replace('\'', '"');

  ActivityController<MainActivity> controller;
  BinaryMessenger messenger;
  /**
   * Filled by the channel listeners set up in setUp, in arrival order.
   */
  List<String> devices = new ArrayList<>();
  List<String> events = new ArrayList<>();
  Tag tag;

  @Before
  public void setUp() {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
    shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
    // Tags are held statically, so the list is cleared before this test's tag is added.
    Tag.clear();
    tag = Tag.add("ESL", ADDRESS, 8, 90, "fef0");
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    messenger = controller.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
    messenger.listen("www.prileren.cn/device", null, event -> devices.add((String) event));
    messenger.listen("www.prileren.cn/event", null, event -> events.add((String) event));
  }

  @After
  public void tearDown() {
    controller.destroy();
    // defaultTypeface is static, so a typeface set by one test, as setTypefaceChangesText does, is
    // dropped here before the next.
    BaseElement.defaultTypeface = null;
    Tag.clear();
  }

  Object call(String method, Object... args) {
    Map<String, Object> map = new HashMap<>();
    // Arguments come as name, value pairs: call("updateImage", "type", 8) sends {type=8}. An odd
    // count would throw on args[i + 1].
    for (int i = 0; i < args.length; i += 2) map.put((String) args[i], args[i + 1]);
    // answer[0] is read as soon as invokeMethod returns, so it holds only a reply given before
    // then; otherwise call() returns null.
    Object[] answer = new Object[1];
    messenger.invokeMethod("www.prileren.cn/bluetooth", new MethodCall(method, map),
        new MethodChannel.Result() {
          public void success(Object result) { answer[0] = result; }
          public void notImplemented() { answer[0] = NOT_IMPLEMENTED; }
        });
    return answer[0];
  }

  /** Runs the main looper, its clock in step, until the list holds an item containing text or ms pass. */
  static void await(List<String> list, String text, long ms) throws InterruptedException {
    // Each turn advances the looper clock 20 ms, checks the list, then sleeps 20 ms of wall time.
    // On timeout it returns quietly and leaves the failure to the assertions that follow.
    for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      if (list.stream().anyMatch(s -> s.contains(text))) return;
    }
  }

  static int status(String event) throws Exception {
    // Every event is a JSON object with an integer status; the job tests wait for status 5 and
    // check it on the last event.
    return new JSONObject(event).getInt("status");
  }

  @Test
  public void startKeepsScreenOnAndEndStopsTheWorker() throws Exception {
    MainActivity activity = controller.get();
    assertTrue((activity.getWindow().getAttributes().flags
        & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    // stopped is private to BluetoothTransferClient, so it is read by reflection: it must be false
    // after setup and true once onDestroy has run.
    Field stopped = BluetoothTransferClient.class.getDeclaredField("stopped");
    stopped.setAccessible(true);
    assertFalse(stopped.getBoolean(activity.transfer));
    activity.onDestroy();
    assertTrue(stopped.getBoolean(activity.transfer));
  }

  @Test
  public void startScanSendsTagAsJson() throws Exception {
    assertEquals("OK", call("startScan"));
    // Scan results arrive asynchronously on the device channel; this waits up to 5 s for one that
    // names ADDRESS.
    await(devices, ADDRESS, 5000);
    JSONObject device = new JSONObject(devices.get(0));
    assertEquals("ESL", device.getString("tagName"));
    assertEquals(ADDRESS, device.getString("address"));
    assertEquals(8, device.getInt("tagType"));
    assertEquals(90, device.getInt("power"));
  }

  @Test
  public void stopScanEndsResults() throws Exception {
    call("startScan");
    await(devices, ADDRESS, 5000);
    assertEquals("OK", call("stopScan"));
    devices.clear();
    // A tag added after stopScan must not be reported within 1.5 s. The text AA:BB:CC matches
    // either address, so no result at all may arrive.
    Tag.add("ESL", "AA:BB:CC:00:00:02", 8, 90, "fef0");
    await(devices, "AA:BB:CC", 1500);
    assertTrue(devices.isEmpty());
  }

  @Test
  public void nativeImageWritesTemplatePng() {
    // nativeImage answers with the path of the PNG it drew from LABEL.
    String file = (String) call("nativeImage", "name", "A1", "data", LABEL);
    Bitmap png = BitmapFactory.decodeFile(file);
    assertEquals(212, png.getWidth());
    assertEquals(104, png.getHeight());
    // Pixel (10,10) lies inside the black 50x50 square; (100,10) is background between the square
    // and the QR code at x 150.
    assertEquals(0xFF000000, png.getPixel(10, 10));
    assertEquals(0xFFFFFFFF, png.getPixel(100, 10));
    int dark = 0;
    // The text row spans y 60..99. Counting pixels whose blue channel is below 128 in its left 100
    // columns, more than 50 shows the text was drawn.
    for (int y = 60; y < 100; y++) for (int x = 0; x < 100; x++) if ((png.getPixel(x, y) & 0xFF) < 128) dark++;
    assertTrue(dark > 50);
  }

  @Test
  public void missingOrBadArgumentsAnswerEmptyOrFail() {
    // A missing data argument and unparseable JSON both answer an empty string. updateImage with
    // no address, or with an address that has no tag, answers FAIL.
    assertEquals("", call("nativeImage", "name", "A1"));
    assertEquals("", call("nativeImage", "name", "A1", "data", "{bad"));
    assertEquals("FAIL", call("updateImage", "type", 8));
    assertEquals("FAIL", call("updateImage", "address", "AA:BB:CC:00:00:09", "type", 8));
  }

  @Test
  public void updateImageSendsPngToTag() throws Exception {
    // The image is named by the address, and updateImage, given only the address and type, must
    // send that same image.
    String file = (String) call("nativeImage", "name", ADDRESS, "data", LABEL);
    // The expected bytes are the same PNG converted for type 8; since the tag keeps what it
    // inflates from the transfer, tag.inflated must match them.
    byte[] expected = BitmapToBytesAdapter.convert(8, BitmapFactory.decodeFile(file));
    assertEquals("OK", call("updateImage", "address", ADDRESS, "type", 8));
    // A full transfer takes many looper turns, hence the 20 s limit.
    await(events, "\"status\":5", 20000);
    String last = events.get(events.size() - 1);
    assertEquals(5, status(last));
    assertTrue(last.contains(ClientState.ClientCompleteDeviceDisconnectedPositive.name()));
    assertArrayEquals(expected, tag.inflated);
  }

  @Test
  public void setAddressMovesTag() throws Exception {
    assertEquals("OK", call("setAddress", "oldAddress", ADDRESS, "newAddress", "AA:BB:CC:00:00:02"));
    await(events, "\"status\":5", 20000);
    assertTrue(events.get(events.size() - 1).contains(ClientState.ClientSetNewAddressOK.name()));
    // The same Tag object must now be found under the new address.
    assertSame(tag, Tag.at("AA:BB:CC:00:00:02"));
  }

  @Test
  public void setTypefaceChangesText() throws Exception {
    byte[] before = Files.readAllBytes(Paths.get((String) call("nativeImage", "name", "A1", "data", LABEL)));
    // Loads a font file from the host file system; afterwards the same label must produce
    // different PNG bytes.
    assertEquals("OK", call("setTypeface", "fontFile", "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"));
    byte[] after = Files.readAllBytes(Paths.get((String) call("nativeImage", "name", "A1", "data", LABEL)));
    assertFalse(Arrays.equals(before, after));
  }

  @Test
  public void unknownMethodIsNotImplemented() {
    assertSame(NOT_IMPLEMENTED, call("eraseTag"));
  }

  @Test
  public void stateEventsCarryStatusAndSkipIntermediateStates() throws Exception {
    for (ClientState state : new ClientState[] {ClientState.ClientReady, ClientState.ClientImageTransferFailed,
        ClientState.ClientInitializing, ClientState.ClientSetNewAddressOK, ClientState.ClientCompleteFeedbackOK})
      controller.get().eventStreamHandler.onStateChanged(ADDRESS, state);
    assertEquals(3, events.size());
    assertEquals(3, status(events.get(0)));
    assertEquals(4, status(events.get(1)));
    assertEquals(5, status(events.get(2)));
  }
}
