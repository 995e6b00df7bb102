/*
 * Converts between integers and raw bytes, and formats bytes as hex text. The read helpers build
 * values big-endian, with the first argument as the most significant byte. The write helpers emit
 * bytes little-endian, lowest byte first. So a buffer from intToBytes must be read back with its
 * four bytes passed in reverse order. ClientState is a plain enum with no behaviour of its own;
 * its constants are only labels.
 */
package com.prileren.BluetoothleTransfer;

import java.util.Formatter;

/**
 * Common helper lib
 */
public class ByteUtils {

    //enum construction
    public enum ClientState {
        ClientDeviceConnectTimeout,
        ClientDeviceConnecting,
        ClientDeviceDiscovering,
        ClientDeviceDiscoverTimeout,
        ClientDeviceMTUSet,
        ClientDeviceGotMTU,
        ClientDeviceMtuSetTimeoutFail,
        ClientInitializing,
        ClientServiceFounded,
        ClientServiceMissingOnPeripheral,
        ClientDeviceReady,
        ClientReady,
        ClientBlockSizeRequestSent,
        ClientGotBlockSizeResponse,
        ClientBlockSize244,
        ClientBlockSize20,
        ClientEnableUpdateScreenSent,
        ClientGotEnableUpdateScreenResponse,
        ClientSetNewAddressRequest,
        ClientGotSetNewAddressResponseFail,
        ClientGotSetNewAddressResponse,
        ClientSetNewAddressOK,
        ClientGotEnableUpdateScreenResponseFail, 
        ClientProcessStartCommandSent,
        ClientProcessStartCommandSentFail,
        ClientImageTransfer, 
        ClientImageTransferFailed,
        ClientImageTransferTimeoutFailed,
        ClientImageTransferOK,
        ClientCompleteFeedbackOK,
        ClientSendCtrlRgbLedCmd,
        ClientSendCtrlRgbLedCmdOK,
        ClientSendCtrlRgbLedCmdFail,
        ClientCompleteDeviceDisconnecting,
        ClientCompleteDeviceDisconnectedPositive,
        ClientCompleteDeviceDisconnectedDuringProgramming,
        ClientProgrammingAbortedByUser,
        ClientSetRemoteDeviceSettingRequestSend,
        ClientSetRemoteDeviceSettingRequestResponse,
        ClientSetRemoteDeviceSettingRequestResponseFail,
        ClientExitRemoteDeviceSettingRequestSend,
        ClientExitRemoteDeviceSettingRequestResponse,
        ClientExitRemoteDeviceSettingRequestResponseFail,
    }
    
    //static method
    public static int bytesToShort(byte upper, byte lower) {
        // Each byte is masked with 0xFF, so sign extension is dropped and the result is always
        // 0..65535, never negative. For example, upper 0x12 and lower 0xFE give 0x12FE, which is
        // 4862.
        int i = 0;
        i |= upper & 0xFF;
        i <<= 8;
        i &= 0x0000FF00;
        i |= lower & 0xFF;
        return i;
    }

    /**
     * The result is a long so the whole unsigned 32-bit range fits. For example, bytes FF,00,00,01
     * give 0xFF000001 = 4278190081 rather than a negative int.
     */
    public static long bytesToInt(byte byt0, byte byt1, byte byt2, byte byt3) {
        long i = 0;

        i |= byt0 & 0xFF;
        i <<= 8;
        i &= 0x0000FF00;
        i |= byt1 & 0xFF;
        i <<= 8;
        i &= 0x00FFFF00;
        i |= byt2 & 0xFF;
        i <<= 8;
        i &= 0xFFFFFF00;
        i |= byt3 & 0xFF;
        return i;
    }


    /**
     * A null array gives "NULL" and an empty array gives "". Otherwise each byte becomes two
     * uppercase hex digits with colons between bytes; {0x0A, -1} gives "0A:FF".
     */
    public static String toHexString(byte[] bytes) {

        if (bytes == null) {
            return "NULL";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 3);
        Formatter formatter = new Formatter(sb);
        for (int i = 0; i < bytes.length; i++) {
            if (i < bytes.length - 1) {
                formatter.format("%02X:", bytes[i]);
            } else {
                formatter.format("%02X", bytes[i]);
            }
        }
        formatter.close();
        return sb.toString();
    }

    /**
     * A pos outside 0..3 returns 0 instead of throwing. Otherwise the value is shifted right by
     * 8*pos bits and the low byte is kept; 0x12345678 with pos 1 gives 0x56.
     */
    public static byte getByte(long value, int pos) { //little endian
        if (pos < 0 || pos > 3) {
            return 0;
        }

        value = value >> (8 * pos);
        value = value & 0xFF;

        return (byte) value;
    }

    /**
     * Writes the low 32 bits little-endian and drops any higher bits; 0x12345678 becomes {0x78,
     * 0x56, 0x34, 0x12}.
     */
    public static byte[] intToBytes(long value) {
        return new byte[]{getByte(value, 0), getByte(value, 1), getByte(value, 2), getByte(value, 3)};
    }
    
    /**
     * Two bytes, low byte first: 0x1234 becomes {0x34, 0x12}.
     */
    public static byte[] shortToBytes(short value) {
        return new byte[]{(byte)(value &0xFF), (byte)((value >> 8) &0xFF)};
    }
}
