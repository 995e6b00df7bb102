/*
 * Holds one settings record and serialises it with toBytes into fixed-width little-endian fields,
 * followed by a length-prefixed UTF-8 string.
 */
package com.prileren.BluetoothleTransfer;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class RemoteDeviceSetting {
    byte mode = 0;
    long time = 0;
    int periodic = 3600;
    int x = 0;
    int y = 0;
    String qrcode = "";
    long startTime = 0;

    /**
     * Layout: 1 byte mode, 4 bytes time, 4 bytes startTime, 4 bytes periodic, 2 bytes y, 2 bytes
     * x, then 1 length byte and the qrcode bytes. y comes before x. With an empty qrcode the
     * output is 18 bytes.
     */
    byte[] toBytes() throws IOException {

        ByteArrayOutputStream os = new ByteArrayOutputStream();

        os.write(mode);
        // A time of 0 is replaced with the current Unix time in seconds and stored back in the
        // field. Later calls and toString therefore reuse that stamp instead of taking a fresh
        // one.
        if(time == 0) {
            time = System.currentTimeMillis()/1000; //current time in sec
        }

        os.write(ByteUtils.intToBytes(time));
        os.write(ByteUtils.intToBytes(startTime));
        os.write(ByteUtils.intToBytes(periodic));

        os.write(ByteUtils.shortToBytes((short)y));
        os.write(ByteUtils.shortToBytes((short)x));

        // TextUtils.isEmpty treats null and "" alike; either way only a single zero length byte is
        // written.
        if(TextUtils.isEmpty(qrcode)) {
            os.write(0);
        }
        else {
            byte[] qrBytes = qrcode.getBytes(StandardCharsets.UTF_8);
            os.write((byte)(qrBytes.length&0xFF));
            os.write(qrBytes);
        }

        byte[] bytes = os.toByteArray();
        os.close();
        return bytes;
    }

    @Override
    public String toString() {
        return "RemoteDeviceSetting{" +
                "mode=" + mode +
                ", time=" + time +
                ", periodic=" + periodic +
                ", x=" + x +
                ", y=" + y +
                ", qrcode='" + qrcode + '\'' +
                ", startTime=" + startTime +
                '}';
    }
}
