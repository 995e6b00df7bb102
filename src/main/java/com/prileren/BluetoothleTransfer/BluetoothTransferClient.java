/*
 * Queues Bluetooth LE jobs for remote devices and runs them one at a time on a worker thread that
 * the constructor starts: an image upload, a new device address, or a settings write. For each job
 * the worker connects, raises the MTU, finds one of three vendor GATT services, and enables
 * notifications on its command characteristic. It then runs the job as a series of command writes,
 * each followed by polling the shared volatile internalState until a callback or notification
 * moves it on or a counter runs out. Writes run on short-lived threads, while Peripheral callbacks
 * and dispatchResponse set internalState from the BLE side. Progress and states reach the
 * TransferListener on the UI thread.
 */
package com.prileren.BluetoothleTransfer;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

import core.lib.ble.CentralManager;
import core.lib.ble.Peripheral;
import imaging.util.threshold.OtsuThreshold;

/*
    This is the BLE Thread class.
    This is high level algorithm of BLE communication:
       1. process a new BLE send request, check in user queue
       2. Connect to the remote device
       3. Request MTU size
       4. Get service information
       5. Get characteristics information
       6. Enable notifications on the command characteristic
       7. Check block size
       8. Enable screen for programming
       9. Start programming process
       10. Transfer every image block
       11. Wait for feedback
       12. Disconnect the device
       13. if failed at any step above, send a negative state to the listener,
           disconnect and wait a few seconds
       14. if succeeded at any of steps above, send a positive state to the listener and process a new request.
*/

public class BluetoothTransferClient implements TransferListener {

    private static final String TAG = BluetoothTransferClient.class.getSimpleName();

    private Context context;
    private TransferListener listener;
    private CentralManager centralManager = null;
    /**
     * Jobs waiting for the worker. Capacity is 200, so the enqueue methods block in put() while
     * the queue is full.
     */
    private LinkedBlockingQueue<ClientUserData> pendingTransfers = new LinkedBlockingQueue<>(200);
    /**
     * Payload size per data block, taken from the device's 0x01 reply. processTask sets it to 20
     * before asking, and transferImage uses it to size the reader's blocks.
     */
    int blockSize = 0;
    /**
     * Number of 100 ms polls left in transferImage's block wait. Each sendDataBlock resets it to
     * 300, so the transfer fails after about 30 s without a block request from the device.
     */
    private volatile int blockTimeout = 300;


    /**
     * Set by discoverService from whichever service was found. Every command and its reply goes
     * through this characteristic.
     */
    BluetoothGattCharacteristic commandCharacteristic;
    BluetoothGattCharacteristic dataCharacteristic;
    /**
     * Shared state machine written by the BLE callbacks, the handlers, the sender threads and the
     * worker, and read by the worker's polling loops.
     */
    volatile ByteUtils.ClientState internalState;
    /**
     * Created fresh for each image in transferImage. It supplies blocks by number and reports
     * progress.
     */
    BluetoothTransferReader transferReader;

    /**
     * Takes one job at a time, blocking while the queue is empty. After a failed job it pauses 3 s
     * and after a successful one 0.5 s, before taking the next.
     */
    Runnable workerLoop = () -> {
        while (true) {
            // Checked only at the top of each pass, so stop() takes effect after the current job
            // ends and the next take() returns.
            if (BluetoothTransferClient.this.stopped)
                break;
            try {
                ClientUserData clientUserData = pendingTransfers.take();
                boolean succeeded = processTask(clientUserData);
                Log.d(TAG, "====1==>>>>> step.step: " + succeeded + " ttt1: " + System.currentTimeMillis());
                if(!succeeded){
                    sleepWait(3000);
                }else {
                    sleepWait(500);
                }
                Log.d(TAG, "====2==>>>>> step.step: " +succeeded+ " ttt2: " + System.currentTimeMillis());
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    };

    boolean stopped;

    private Peripheral.Listener bleCallback = new Peripheral.Listener() {
        @Override
        public void onMtuChanged(int mtu) {
            // Ends processTask's MTU wait. The negotiated value itself is only logged.
            internalState = ByteUtils.ClientState.ClientDeviceGotMTU;
            Log.d(TAG,"BluetoothTransferClient mtuValueChanged mtu: " + mtu + " internalState:" + internalState);
        }


        @Override
        public void onConnectTimeout(Peripheral device) {
            Log.d(TAG, "Device connect timeout !");
            // Ends processTask's connect wait with a failure.
            internalState = ByteUtils.ClientState.ClientDeviceConnectTimeout;
        }

        @Override
        public void onNotificationStateUpdated(Peripheral device, BluetoothGattCharacteristic characteristic) {
            Log.d(TAG, "didUpdateCharacteristicNotification: " + characteristic.getUuid().toString());
        }

        @Override
        public void onDeviceReady(Peripheral device) {
            Log.d(TAG, "Device is ready !");
            // The state processTask waits for after device.connect().
            internalState = ByteUtils.ClientState.ClientDeviceReady;
        }

        @Override
        public void onCharacteristicWrite(Peripheral device, BluetoothGattCharacteristic characteristic) {
        }

        @Override
        public void onDisconnected(Peripheral device) {
            // Doesn't matter what the last state was, the device disconnected.
            // If was not during the programming, then the connection was closed.
            if (internalState == ByteUtils.ClientState.ClientImageTransfer)
                internalState = ByteUtils.ClientState.ClientCompleteDeviceDisconnectedDuringProgramming;
            else
                internalState = ByteUtils.ClientState.ClientCompleteDeviceDisconnectedPositive;
        }

        @Override
        public void onCharacteristicChanged(Peripheral device, BluetoothGattCharacteristic characteristic) {
            Log.d(TAG, "Characteristic: " + characteristic.getUuid().toString()
                    + " Value: "
                    + ByteUtils.toHexString(characteristic.getValue()));
            // dispatch the notification to the correct state machine.
            if (characteristic.getUuid().toString().equalsIgnoreCase("0000fef1-0000-1000-8000-00805f9b34fb")
                    || characteristic.getUuid().toString().equalsIgnoreCase("0000fdf1-0000-1000-8000-00805f9b34fb")
                    || characteristic.getUuid().toString().equalsIgnoreCase("0000fcf1-0000-1000-8000-00805f9b34fb")) {
                dispatchResponse(device, characteristic.getValue());
            }
        }

        @Override
        public void onDiscoveryTimeout(Peripheral device) {
            Log.d(TAG, "Device discovery timeout !");
            internalState = ByteUtils.ClientState.ClientDeviceDiscoverTimeout;
        }

        @Override
        public void onCharacteristicDataWrite(Peripheral device, BluetoothGattCharacteristic characteristic) {
            Log.d(TAG, "didWriteCharacteristicData: " + "UUID:" + characteristic.getUuid().toString());
        }
    };

    static String getLogTag() {
        return TAG;
    }

    /**
     * Each instance starts its own worker thread at once. The context must be an Activity, because
     * every listener call is posted through runOnUiThread on it.
     */
    public BluetoothTransferClient(Context context, CentralManager centralManager, TransferListener transferListener) {
        this.context = context;
        listener = transferListener;
        this.centralManager = centralManager;
        stopped = false;
        new Thread(workerLoop).start();
    }

    /**
     * Tries the services ending fef0, fdf0 and fcf0 in that order and uses the first one present.
     * It does not fall through to the next service if that one lacks a characteristic. In each
     * service the data characteristic ends in 2 and the command characteristic in 1. The result is
     * ClientServiceFounded only if both exist and setNotify returns 0; otherwise it is
     * ClientServiceMissingOnPeripheral.
     */
    private void discoverService(Peripheral device) {
        ByteUtils.ClientState newState;
        BluetoothGattService gattService = device.gatt.getService(UUID.fromString("0000fef0-0000-1000-8000-00805f9b34fb"));
        if (gattService != null) {
            dataCharacteristic = gattService.getCharacteristic(UUID.fromString("0000fef2-0000-1000-8000-00805f9b34fb"));
            commandCharacteristic = gattService.getCharacteristic(UUID.fromString("0000fef1-0000-1000-8000-00805f9b34fb"));
            if (dataCharacteristic == null) {
                newState = ByteUtils.ClientState.ClientServiceMissingOnPeripheral;
            } else {
                if (commandCharacteristic != null) {
                    if (device.setNotify(commandCharacteristic, true) == 0)
                        newState = ByteUtils.ClientState.ClientServiceFounded;
                    else {
                        newState = ByteUtils.ClientState.ClientServiceMissingOnPeripheral;
                    }
                } else {
                    newState = ByteUtils.ClientState.ClientServiceMissingOnPeripheral;
                }
            }


        } else {

            gattService = device.gatt.getService(UUID.fromString("0000fdf0-0000-1000-8000-00805f9b34fb"));
            if (gattService != null) {
                dataCharacteristic = gattService.getCharacteristic(UUID.fromString("0000fdf2-0000-1000-8000-00805f9b34fb"));
                commandCharacteristic = gattService.getCharacteristic(UUID.fromString("0000fdf1-0000-1000-8000-00805f9b34fb"));
                if (dataCharacteristic == null) {
                    newState = ByteUtils.ClientState.ClientServiceMissingOnPeripheral;
                } else {
                    if (commandCharacteristic != null) {
                        if (device.setNotify(commandCharacteristic, true) == 0) {
                            newState = ByteUtils.ClientState.ClientServiceFounded;
                        } else {
                            newState = ByteUtils.ClientState.ClientServiceMissingOnPeripheral;
                        }
                    } else {
                        newState = ByteUtils.ClientState.ClientServiceMissingOnPeripheral;
                    }
                }

            } else {
                gattService = device.gatt.getService(UUID.fromString("0000fcf0-0000-1000-8000-00805f9b34fb"));

                if (gattService != null) {
                    dataCharacteristic = gattService.getCharacteristic(UUID.fromString("0000fcf2-0000-1000-8000-00805f9b34fb"));
                    commandCharacteristic = gattService.getCharacteristic(UUID.fromString("0000fcf1-0000-1000-8000-00805f9b34fb"));
                    if (dataCharacteristic != null) {
                        if (commandCharacteristic != null) {
                            if (device.setNotify(commandCharacteristic, true) == 0) {
                                newState = ByteUtils.ClientState.ClientServiceFounded;
                            } else newState = ByteUtils.ClientState.ClientServiceMissingOnPeripheral;
                        } else newState = ByteUtils.ClientState.ClientServiceMissingOnPeripheral;
                    } else {
                        newState = ByteUtils.ClientState.ClientServiceMissingOnPeripheral;
                    }

                } else {
                    newState = ByteUtils.ClientState.ClientServiceMissingOnPeripheral;
                }

            }

        }


        // Written once at the end, so the polling worker never sees a partial result.
        internalState = newState;
    }

    /**
     * Builds a 6-byte command: opcode 2, then the total size in little-endian order. For example,
     * size 0x00012345 gives 02 45 23 01 00 00. The byte cast keeps only the low 8 bits, so the
     * arithmetic shift on the top byte does not matter. The device answers with a 0x02
     * notification.
     */
    private void sendImageInfo(Peripheral device) {
        int imageSize = transferReader.getTotalSize();
        byte[] imageInfoCommand = new byte[6];
        imageInfoCommand[0] = 2;
        imageInfoCommand[1] = (byte) (imageSize & 0x000000FF);
        imageInfoCommand[2] = (byte) ((imageSize & 0x0000FF00) >> 8);
        imageInfoCommand[3] = (byte) ((imageSize & 0x00FF0000) >> 16);
        imageInfoCommand[4] = (byte) ((imageSize & 0xFF000000) >> 24);
        imageInfoCommand[5] = 0; // place holder, not used.
        device.writeBytes(commandCharacteristic,imageInfoCommand);

    }

    /**
     * Reply to the opcode 2 image-info command. A status byte of 0 lets transferImage go on; any
     * other value makes it fail.
     */
    private void handleEnableScreenResponse(Peripheral device, byte[] value) {
        if (value[0] != 0x02)
            return;
        if (value[1] == 0) {
            // screen enabled.
            internalState = ByteUtils.ClientState.ClientGotEnableUpdateScreenResponse;

        } else {
            internalState = ByteUtils.ClientState.ClientGotEnableUpdateScreenResponseFail;
        }

    }

    /**
     * Runs on a new thread for each 0x05 request. Being synchronized, overlapping requests are
     * sent one after another. Resetting blockTimeout here keeps the watchdog in transferImage
     * measuring time since the last request. It reports ClientImageTransferFailed if the write
     * returns nonzero, and ClientImageTransferOK once the reader has no block after this one. For
     * example, with 10 blocks a request for block 9 is accepted, while block 10 is only logged.
     */
    private synchronized void sendDataBlock(Peripheral device, long targetBlockNum) {
        if (targetBlockNum < 0 || targetBlockNum >= transferReader.getTotalBlocks()) {
            Log.d(TAG, "sendDataBlock block out of range::" + targetBlockNum);
            return;
        }
        transferReader.setBlockNumber((int) targetBlockNum);
        Log.d(TAG, "sendDataBlock block::" + targetBlockNum + " transferReader:" + transferReader.getBlockNumber() + " " + transferReader.getTotalBlocks());
        blockTimeout = 300;
        onProgress(device.bluetoothDevice.getAddress(), transferReader.getProgress(), transferReader.getBlockNumber());
        if (device.writeBytes(dataCharacteristic, transferReader.nextBlock()) != 0) {
            internalState = ByteUtils.ClientState.ClientImageTransferFailed;
            return;
        }
        if (!transferReader.hasNext()) {
            internalState = ByteUtils.ClientState.ClientImageTransferOK;
            return;
        }

    }

    /**
     * Opcode 0x50 is the second step of a settings job. The device's 0x50 reply is handled by
     * handleExitSettingsResponse.
     */
    private void sendExitRemoteDeviceSettings(Peripheral device) {
        device.writeByte(commandCharacteristic,(byte) 0x50);
        Log.d(TAG, "BluetoothTransferClient sendExitRemoteDeviceSettings");
    }

    private void handleExitSettingsResponse(Peripheral device, byte[] value) {
        if (value[0] != 0x50)
            return;
        if (value[1] == 0) {
            internalState = ByteUtils.ClientState.ClientExitRemoteDeviceSettingRequestResponse;

        } else {
            internalState = ByteUtils.ClientState.ClientExitRemoteDeviceSettingRequestResponseFail;
        }
    }

    /**
     * Needs at least 3 bytes. The size comes from bytes 1 and 2 through ByteUtils.bytesToShort.
     * Setting the state ends the wait in processTask's block-size loop.
     */
    private void handleBlockSizeResponse(Peripheral device, byte[] value) {
        if (value.length < 3 || value[0] != 0x01)
            return;
        blockSize = ByteUtils.bytesToShort(value[2], value[1]);
        Log.d(TAG, "Block Size is : " + blockSize);
        internalState = ByteUtils.ClientState.ClientGotBlockSizeResponse;
    }

    private void sendBlockSizeRequest(Peripheral device) {
        device.writeByte(commandCharacteristic,(byte) 0x01);
        Log.d(TAG, "BluetoothTransferClient sendBlockSizeRequest");
    }

    /**
     * Prefixes the serialized setting with opcode 0x40. An empty payload sends the opcode alone.
     */
    private void sendSettingsPayload(Peripheral device, byte[] payload) {
        byte[] userPayload = new byte[payload.length + 1];
        userPayload[0] = 0x40;
        System.arraycopy(payload, 0, userPayload, 1, payload.length);
        device.writeBytes(commandCharacteristic,userPayload);
    }

    private void handleSetSettingsResponse(Peripheral device, byte[] value) {
        if (value[0] != 0x40)
            return;
        if (value[1] == 0) {
            internalState = ByteUtils.ClientState.ClientSetRemoteDeviceSettingRequestResponse;

        } else {
            internalState = ByteUtils.ClientState.ClientSetRemoteDeviceSettingRequestResponseFail;
        }
    }

    /**
     * Sends opcode 0x19 followed by the first six bytes of value in reverse order. For example, AA
     * BB CC DD EE FF goes out as 19 FF EE DD CC BB AA. value needs at least six bytes, or this
     * throws ArrayIndexOutOfBoundsException on its thread.
     */
    private void sendNewAddress(Peripheral device, byte[] value) {
        byte[] payload = new byte[7];
        payload[0] = 0x19;
        payload[1] = value[5];
        payload[2] = value[4];
        payload[3] = value[3];
        payload[4] = value[2];
        payload[5] = value[1];
        payload[6] = value[0];
        device.writeBytes(commandCharacteristic,payload);

    }

    private void handleSetNewAddressResponse(Peripheral device, byte[] value) {
        if (value[0] != 0x19)
            return;
        if (value[1] == 0) {
            // set ok.
            internalState = ByteUtils.ClientState.ClientGotSetNewAddressResponse;
        } else {
            internalState = ByteUtils.ClientState.ClientGotSetNewAddressResponseFail;
        }
    }

    /**
     * Opcode 0x03. transferImage treats the device's first 0x05 block request as the reply to it.
     */
    private void sendStartProcessCommand(Peripheral device) {
        device.writeByte(commandCharacteristic,(byte) 0x03);
    }


    /**
     * Opcode 0x20. No reply to it is dispatched, and setNewAddress does not wait for one.
     */
    private void sendFeedbackRequest(Peripheral device) {
        device.writeByte(commandCharacteristic,(byte) 0x20);
    }

    /**
     * Routes a command-characteristic notification by its first byte. Replies shorter than 2 bytes
     * and unknown opcodes are dropped. Byte 1 is the status, where 0 means success for 0x02, 0x19,
     * 0x40 and 0x50.
     */
    private void dispatchResponse(final Peripheral device, byte[] value) {
        if (value == null || value.length < 2)
            return;
        switch (value[0]) {
            case 0x01:
                handleBlockSizeResponse(device, value);
                break;
            case 0x02:
                handleEnableScreenResponse(device, value);
                break;
            case 0x05:
                // Status 0 is a block request with the block number in bytes 2 to 5, passed to
                // bytesToInt with byte 5 first. Status 0x08 ends the transfer as successful. Any
                // other status is ignored.
                if (value[1] == 0) {
                    if (value.length < 6)
                        break;
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            long targetBlockNum = ByteUtils.bytesToInt(value[5], value[4], value[3], value[2]);
                            sendDataBlock(device, targetBlockNum);
                        }
                    });
                    // This state is also what ends the wait after the start command in
                    // transferImage. It is set before the sender starts, which may end the transfer.
                    internalState = ByteUtils.ClientState.ClientImageTransfer;
                    // start a new thread to feed the device programming needs.
                    thread.start();
                } else if (value[1] == 0x08)
                    internalState = ByteUtils.ClientState.ClientImageTransferOK;
                break;
            case 0x19: // new address
                handleSetNewAddressResponse(device, value);
                break;
            case 0x40:
                handleSetSettingsResponse(device, value);
                break;
            case 0x50:
                handleExitSettingsResponse(device, value);
                break;
        }
    }

    /**
     * Only raises the flag. Any job already running is not interrupted.
     */
    public void stop() {
        stopped = true;
    }

    /**
     * An interrupt just cuts the pause short and is logged; the caller carries on polling.
     */
    void sleepWait(int msec) {

        try {
            Thread.sleep(msec);
        } catch (InterruptedException e) {
            Log.d(TAG, "Interrupted while in sleepWait !");
        }
    }

    /**
     * The object must be a RemoteDeviceSetting. Each of the two phases waits 100 polls of 10 ms,
     * about one second. The device is disconnected here whether the phases succeed or fail.
     */
    void stepRemoteDeviceSettings(Peripheral device, Object object) {

        internalState = ByteUtils.ClientState.ClientSetRemoteDeviceSettingRequestSend;
        // The payload is sent on another thread so this thread can poll. If toBytes throws,
        // nothing is sent, and the wait below ends as a failure after its 100 polls.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    RemoteDeviceSetting setting = (RemoteDeviceSetting) object;
                    sendSettingsPayload(device, setting.toBytes());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
        int counter = 100;
        boolean done = false;
        while (!done) {
            if (!(internalState == ByteUtils.ClientState.ClientSetRemoteDeviceSettingRequestResponse)) {
                if (internalState == ByteUtils.ClientState.ClientSetRemoteDeviceSettingRequestResponseFail||(--counter == 0)) {
                    Log.d(TAG, "===>>>stepRemoteDeviceSettings false :"+counter);
                    onStateChanged(device.bluetoothDevice.getAddress(), ByteUtils.ClientState.ClientSetRemoteDeviceSettingRequestResponseFail);
                    device.disconnect();
                    return;
                }
                sleepWait(10);
            } else
                done = true;
        }
        // The exit command is sent only after the device has accepted the settings payload.
        internalState = ByteUtils.ClientState.ClientExitRemoteDeviceSettingRequestSend;
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendExitRemoteDeviceSettings(device);
            }
        }).start();
        done = false;
        int counter2 = 100;
        while (!done) {
            if (!(internalState == ByteUtils.ClientState.ClientExitRemoteDeviceSettingRequestResponse)) {
                if (internalState == ByteUtils.ClientState.ClientExitRemoteDeviceSettingRequestResponseFail || (--counter2 == 0)) {
                    Log.d(TAG, "===>>>sendExitRemoteDeviceSettings false :"+counter2);
                    onStateChanged(device.bluetoothDevice.getAddress(), ByteUtils.ClientState.ClientExitRemoteDeviceSettingRequestResponseFail);
                    device.disconnect();
                    return;
                }
                sleepWait(10);
            } else
                done = true;
        }
        // Reaching this line means both phases succeeded.
        onStateChanged(device.getAddress(), ByteUtils.ClientState.ClientExitRemoteDeviceSettingRequestResponse);
        device.disconnect();
    }

    @Override
    public void onProgress(String address, float percentage, int blockNumber) {
        if (listener != null) {
            ((Activity)context).runOnUiThread(() -> {
                listener.onProgress(address, percentage, blockNumber);
            });
        }
    }

    @Override
    public void onStateChanged(String address, ByteUtils.ClientState state) {
        if (listener != null) {
            ((Activity)context).runOnUiThread(() -> {
                listener.onStateChanged(address, state);
            });
        }
    }

    /**
     * Queues a job with message type 1. An empty address or new address, or a null result from
     * OtsuThreshold.parse, returns without queuing anything.
     */
    public void enqueueNewAddress(String address, String newAddress) throws InterruptedException {
        if (TextUtils.isEmpty(address) || TextUtils.isEmpty(newAddress)) {
            return;
        }
        byte[] newAddressBytes = OtsuThreshold.parse(newAddress);
        if (newAddressBytes == null) {
            return;
        }
        // Dotted addresses are turned into colon form, so "AA.BB" becomes "AA:BB", before
        // processTask looks up the peripheral.
        if (address.contains(".")) {
            address = address.replace(".", ":");
        }
        pendingTransfers.put(ClientUserData.builder()
                .setAddress(address)//设置唯一标识
                .setSource(newAddressBytes)//设置发送资源
                .setMsgType(1) //设置固定消息类型
                .build());

    }


    /**
     * Recycles the bitmap once it has been converted, so the caller must not use it afterwards.
     */
    public void sendBitmap(String address, Bitmap bitmap, int type)throws InterruptedException {
            final byte[] data = BitmapToBytesAdapter.convert(type, bitmap);
            bitmap.recycle();
            enqueueTransfer(address, data, type);
    }


    /**
     * Message type 0 is the image path in processTask. Only the low 16 bits of type are kept, so
     * 0x12345 is stored as 0x2345.
     */
    public void enqueueTransfer(String address, byte[] data, int type) throws InterruptedException {
        pendingTransfers.put(ClientUserData.builder()
                .setAddress(address)//设置唯一标识
                .setSource(data)//设置发送资源
                .setType(type & 0xFFFF) //设置固定类型
                .setMsgType(0) //设置固定消息类型
                .build());
    }

    /**
     * Message type 2 selects the settings transfer; the setting travels in data.
     */
    public void enqueueSettings(String address, RemoteDeviceSetting setting) throws InterruptedException {
        pendingTransfers.put(ClientUserData.builder()
                .setAddress(address)//设置唯一标识
                .setData(setting)//设置发送资源
                .setMsgType(2) //设置固定消息类型
                .build());
    }



    /**
     * Runs three phases in order. First it sends the image info and waits up to 1000 polls of 10
     * ms (about 10 s) for the 0x02 reply. Next it sends 0x03 and waits the same way for the first
     * block request. Last it watches internalState every 100 ms while the sender threads feed
     * blocks. It returns true only when ClientImageTransferOK is reached. An IOException while
     * creating the reader returns false.
     */
    boolean transferImage(final Peripheral device, final ClientUserData clientUserData) {
        try {
            // A block size of 20 reports ClientBlockSize20; any other value, not only 244, reports
            // ClientBlockSize244.
            if (blockSize == 20) {
                onStateChanged(device.bluetoothDevice.getAddress(), ByteUtils.ClientState.ClientBlockSize20);
            } else {
                onStateChanged(device.bluetoothDevice.getAddress(), ByteUtils.ClientState.ClientBlockSize244);
            }

            transferReader = new BluetoothTransferReader(context, clientUserData.source, clientUserData.type,blockSize);

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    sendImageInfo(device);
                }

            });
            // The state is set before the thread starts, so a fast reply cannot be overwritten by
            // this line.
            internalState = ByteUtils.ClientState.ClientEnableUpdateScreenSent;
            thread.start();

            boolean success = false;
            int counter = 1000;

            while (!success) {
                if (!(internalState == ByteUtils.ClientState.ClientGotEnableUpdateScreenResponse)) {
                    if (internalState == ByteUtils.ClientState.ClientGotEnableUpdateScreenResponseFail || (--counter == 0)) {
                        Log.d(TAG, "===>>>sendEnableUpdateScreenToDevice false :"+counter);
                        onStateChanged(device.bluetoothDevice.getAddress(), ByteUtils.ClientState.ClientGotEnableUpdateScreenResponseFail);
                        return false;
                    }
                    sleepWait(10);
                } else
                    success = true;
            }

            Thread thread2 = new Thread(new Runnable() {
                @Override
                public void run() {
                    sendStartProcessCommand(device);
                }

            });
            internalState = ByteUtils.ClientState.ClientProcessStartCommandSent;
            thread2.start();

            success = false;
            counter = 1000;

            while (!success) {
                // The first 0x05 block request sets ClientImageTransfer, so this wait ends when
                // the device starts asking for blocks, or when that first block already ended it.
                if (!(internalState == ByteUtils.ClientState.ClientImageTransfer || internalState == ByteUtils.ClientState.ClientImageTransferOK)) {
                    if (internalState == ByteUtils.ClientState.ClientProcessStartCommandSentFail || (--counter == 0)) {
                        Log.d(TAG, "===>>>sendStartProcessCmdToDevice false :"+counter);
                        onStateChanged(device.bluetoothDevice.getAddress(), ByteUtils.ClientState.ClientProcessStartCommandSentFail);
                        return false;
                    }
                    sleepWait(10);
                } else
                    success = true;
            }

            // Set again here, unless the transfer is already done, and reported to the listener
            // exactly once.
            if (internalState != ByteUtils.ClientState.ClientImageTransferOK)
                internalState = ByteUtils.ClientState.ClientImageTransfer;
            onStateChanged(device.bluetoothDevice.getAddress(), ByteUtils.ClientState.ClientImageTransfer);
            success = false;
            blockTimeout = 300;

            // On each pass blockTimeout drops by one, and sendDataBlock resets it to 300. Failure
            // states are checked before success, and the timeout is checked last.
            while (!success) {
                sleepWait(100);

                if (internalState == ByteUtils.ClientState.ClientProgrammingAbortedByUser) {
                    onStateChanged(device.bluetoothDevice.getAddress(), ByteUtils.ClientState.ClientProgrammingAbortedByUser);
                    return false;
                }
                if (internalState == ByteUtils.ClientState.ClientImageTransferFailed) {
                    onStateChanged(device.bluetoothDevice.getAddress(), ByteUtils.ClientState.ClientImageTransferFailed);
                    return false;
                }
                if (internalState == ByteUtils.ClientState.ClientCompleteDeviceDisconnectedDuringProgramming) {
                    onStateChanged(device.bluetoothDevice.getAddress(), ByteUtils.ClientState.ClientCompleteDeviceDisconnectedDuringProgramming);
                    return false;
                }
                if (internalState == ByteUtils.ClientState.ClientImageTransferOK)
                    success = true;
                if (blockTimeout-- == 0) {
                    onStateChanged(device.bluetoothDevice.getAddress(), ByteUtils.ClientState.ClientImageTransferTimeoutFailed);
                    return false;
                }
            }


            onStateChanged(device.bluetoothDevice.getAddress(), ByteUtils.ClientState.ClientCompleteFeedbackOK);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Runs one job from start to finish on the worker thread. The connect wait has no counter, so
     * it ends only on ready or on a connect or discovery timeout. Then the MTU, connection
     * priority and service discovery are set up. Message types 1 and 2 branch off; any other value
     * runs the image path with its block-size query. On the image path it returns true only if the
     * transfer succeeded. Types 1 and 2 return true even when their step fails, because those
     * steps report the failure to the listener themselves.
     */
    boolean processTask(final ClientUserData clientUserData) {
        // The peripheral is taken from centralManager by the queued address, and its listener is
        // then replaced with this client's callback.
        final Peripheral device = centralManager.getPeripheral(clientUserData.address);
        Log.d(TAG, "BluetoothLE Thread started !");
        // in case last state was ClientCompleteDeviceDisconnectedPositive/ClientCompleteDeviceDisconnectedDuringProgramming.
        internalState = ByteUtils.ClientState.ClientInitializing;
        onStateChanged(device.bluetoothDevice.getAddress(), ByteUtils.ClientState.ClientInitializing);
        device.listener = bleCallback;

        device.connect();

        while (internalState != ByteUtils.ClientState.ClientDeviceReady) {
            sleepWait(100);
            if (internalState == ByteUtils.ClientState.ClientDeviceConnectTimeout || internalState == ByteUtils.ClientState.ClientDeviceDiscoverTimeout) {
                onStateChanged(device.bluetoothDevice.getAddress(), internalState);
                return false;
            }
        }
        internalState = ByteUtils.ClientState.ClientDeviceMTUSet;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Asks for an MTU of 255. onMtuChanged sets the state that the loop below waits
                // for.
                device.requestMtu(255);
            }

        }).start();

        // wait up to about 6 seconds for the MTU change.
        int counter = 300;
        boolean done = false;

        while (!done) {
            if (!(internalState == ByteUtils.ClientState.ClientDeviceGotMTU)) {
                if (--counter == 0) {
                    Log.d(TAG, "===>>> requestMTUChange: requestMTUChange");
                    onStateChanged(device.bluetoothDevice.getAddress(), ByteUtils.ClientState.ClientDeviceMtuSetTimeoutFail);
                    device.disconnect();
                    sleepWait(1500);
                    return false;
                }
                sleepWait(20);
            } else
                done = true;
        }

        // A high connection priority is requested, then a 1.5 s pause, before the services are
        // read.
        device.gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        sleepWait(1500);
        new Thread(new Runnable() {
            @Override
            public void run() {
                discoverService(device);
            }

        }).start();

        while (internalState != ByteUtils.ClientState.ClientServiceFounded) {
            // poll to see when services have been found.
            sleepWait(20);
            if (internalState == ByteUtils.ClientState.ClientDeviceConnectTimeout || internalState == ByteUtils.ClientState.ClientServiceMissingOnPeripheral) {
                onStateChanged(device.bluetoothDevice.getAddress(), internalState);
                device.disconnect();
                sleepWait(1500);
                return false;
            }
        }


        if (clientUserData.msgType == 1) {//设置地址
            Log.d(TAG,"address:" + device.getAddress() +" set new address");
            setNewAddress(device, clientUserData);
            return true;
        }
        if (clientUserData.msgType == 2) {
            stepRemoteDeviceSettings(device, clientUserData.data);
            return true;
        }

        // Starts from 20 so the loop can tell whether the device reported a different size. While
        // the device keeps answering 20, the request is sent again: retries goes 0 to 3 and the
        // loop breaks after the fourth reply. Each wait is 150 polls of 20 ms, about 3 s. If any
        // wait runs out, the job fails with ClientServiceMissingOnPeripheral.
        blockSize = 20;
        int retries = 0;
        while (true) {
            int blockSizeResponseCounter = 150;
            internalState = ByteUtils.ClientState.ClientBlockSizeRequestSent;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.d(getLogTag(), "===>>> setCharacteristicsAndCheck: sendBlockSizeRequest");
                    sendBlockSizeRequest(device);
                }
            }).start();

            while (internalState != ByteUtils.ClientState.ClientGotBlockSizeResponse) {
                sleepWait(20);
                if (internalState == ByteUtils.ClientState.ClientDeviceConnectTimeout || internalState == ByteUtils.ClientState.ClientServiceMissingOnPeripheral || (--blockSizeResponseCounter == 0)) {
                    Log.d(TAG, "===>>> counter:" + blockSizeResponseCounter + " internalState:" + internalState + " reties:" + retries);
                    onStateChanged(device.getAddress(), ByteUtils.ClientState.ClientServiceMissingOnPeripheral);
                    device.disconnect();
                    sleepWait(1500);
                    return false;
                }

            }
            if (retries >= 3)
                break;

            if (blockSize != 20) // the device reported another block size, no need to ask again.
                break;
            retries++;
        }

        internalState = ByteUtils.ClientState.ClientReady;
        onStateChanged(device.bluetoothDevice.getAddress(), ByteUtils.ClientState.ClientReady);


        // The device is disconnected whether or not the transfer succeeded, after a 0.5 s pause.
        boolean result = transferImage(device, clientUserData);
        sleepWait(500);
        device.disconnect();
        if (result) {
            boolean disconnected = false;
            // Waits up to 50 polls of 10 ms for onDisconnected. If the counter runs out, the job
            // still ends as a positive disconnect.
            counter = 50;
            internalState = ByteUtils.ClientState.ClientCompleteDeviceDisconnecting;
            while (!disconnected) {
                if (!(internalState == ByteUtils.ClientState.ClientCompleteDeviceDisconnectedPositive)) {
                    sleepWait(10);
                    if (internalState == ByteUtils.ClientState.ClientCompleteDeviceDisconnectedDuringProgramming) {
                        onStateChanged(device.bluetoothDevice.getAddress(), ByteUtils.ClientState.ClientCompleteDeviceDisconnectedDuringProgramming);
                        return false;
                    }
                    if (--counter == 0) {
                        break;
                    }
                } else
                    disconnected = true;
            }
            onStateChanged(device.getAddress(), ByteUtils.ClientState.ClientCompleteDeviceDisconnectedPositive);
            return true;
        } else
            return result;
    }

    /**
     * Sends the 0x19 command and waits up to 150 polls of 20 ms (about 3 s) for its reply. It then
     * pauses 1 s, sends the 0x20 feedback request, and waits 3 s. After that it reports
     * ClientSetNewAddressOK and disconnects. Only a rejected or missing 0x19 reply makes it report
     * failure.
     */
    void setNewAddress(Peripheral device, ClientUserData task) {

        boolean done = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendNewAddress(device, task.source);
            }

        }).start();
        int responseCounter = 150;
        while (!done) {
            if (!(internalState == ByteUtils.ClientState.ClientGotSetNewAddressResponse)) {
                sleepWait(20);
                if (internalState == ByteUtils.ClientState.ClientGotSetNewAddressResponseFail || (--responseCounter == 0)) {
                    Log.d(TAG, "===>>>sendNewAddressRequest false :" + responseCounter);
                    onStateChanged(device.getAddress(), ByteUtils.ClientState.ClientGotSetNewAddressResponseFail);
                    device.disconnect();
                    return;
                }
            } else
                done = true;

        }

        sleepWait(1000);
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendFeedbackRequest(device);
            }

        }).start();

        sleepWait(3000);
        onStateChanged(device.getAddress(), ByteUtils.ClientState.ClientSetNewAddressOK);
        device.disconnect();
    }
}
