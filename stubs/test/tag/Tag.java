package tag;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Stand-in for an e-paper shelf tag: the device the app finds and talks to over Bluetooth LE.
 * The shadows in this package make Robolectric's Bluetooth answer as the tags placed here. A tag
 * answers what is written to its command characteristic (...f1) and data characteristic (...f2)
 * with notifications on the command characteristic, in the protocol BluetoothTransferClient speaks.
 */
public final class Tag {
    /** The largest MTU the tag grants; with it a block of 244 bytes fits. */
    static final int MAX_MTU = 247;
    private static final List<Tag> tags = new ArrayList<>();

    public final String name;
    public String address;
    public final int type, power;
    /** "fef0", "fdf0", "fcf0", or null when the tag serves no such service. */
    public final String service;
    /** The image as sent: the data blocks' payloads joined in block order (null before). */
    public byte[] image;
    /** The image inflated when it is a zlib stream, else null. */
    public byte[] inflated;
    /** The last 0x40 payload without its opcode (null before). */
    public byte[] settings;

    // The state of the current connection.
    int mtu;
    boolean notifying;
    private int total;
    private int next;
    private ByteArrayOutputStream blocks;

    private Tag(String name, String address, int type, int power, String service) {
        this.name = name;
        this.address = address;
        this.type = type;
        this.power = power;
        this.service = service;
    }

    public static synchronized Tag add(String name, String address, int type, int power, String service) {
        Tag tag = new Tag(name, address, type, power, service);
        tags.add(tag);
        return tag;
    }

    /** The tag now answering at that address, or null. */
    public static synchronized Tag at(String address) {
        for (Tag tag : tags)
            if (tag.address.equalsIgnoreCase(address))
                return tag;
        return null;
    }

    public static synchronized List<Tag> all() {
        return new ArrayList<>(tags);
    }

    public static synchronized void clear() {
        tags.clear();
    }

    void connected() {
        mtu = 23;
        notifying = false;
    }

    /**
     * Takes one write.
     * @return the notification the tag answers with, or null
     */
    synchronized byte[] receive(boolean data, byte[] v) {
        if (data) {
            int block = (v[0] & 0xFF) | (v[1] & 0xFF) << 8 | (v[2] & 0xFF) << 16 | (v[3] & 0xFF) << 24;
            if (blocks == null)
                return null;
            if (block == next) {
                blocks.write(v, 4, v.length - 4);
                next++;
            }
            if (blocks.size() < total)
                return request(next);
            image = blocks.toByteArray();
            inflated = inflate(image);
            blocks = null;
            return new byte[]{5, 8};
        }
        switch (v[0]) {
            case 0x01:
                int size = mtu >= MAX_MTU ? 244 : 20;
                return new byte[]{1, (byte) size, (byte) (size >> 8)};
            case 0x02:
                total = (v[1] & 0xFF) | (v[2] & 0xFF) << 8 | (v[3] & 0xFF) << 16 | (v[4] & 0xFF) << 24;
                return new byte[]{2, 0};
            case 0x03:
                blocks = new ByteArrayOutputStream();
                next = 0;
                return request(0);
            case 0x19:
                address = String.format("%02X:%02X:%02X:%02X:%02X:%02X", v[6], v[5], v[4], v[3], v[2], v[1]);
                return new byte[]{0x19, 0};
            case 0x40:
                settings = Arrays.copyOfRange(v, 1, v.length);
                return new byte[]{0x40, 0};
            case 0x50:
                return new byte[]{0x50, 0};
        }
        return null;
    }

    private static byte[] request(int block) {
        return new byte[]{5, 0, (byte) block, (byte) (block >> 8), (byte) (block >> 16), (byte) (block >> 24)};
    }

    private static byte[] inflate(byte[] data) {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                if (n == 0 && inflater.needsInput())
                    return null;
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (DataFormatException e) {
            return null;
        } finally {
            inflater.end();
        }
    }
}
