/*
 * Checks the path from a Bitmap to the bytes sent to a tag. BitmapToBytesAdapter.convert encodes
 * by model code; OtsuThreshold finds a grey threshold and parses hex addresses;
 * BluetoothTransferReader compresses the data and cuts it into numbered blocks. Most tests encode
 * picture(), a known pattern of white, black and red, and check chosen output bytes with
 * assertBytes. The comments trace which pixels land at those positions. The 0x4000 flag on a type
 * code is exercised in both convert and the reader.
 */
package com.prileren.BluetoothleTransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.prileren.BluetoothleTransfer.bitmap.ResolutionException;

import imaging.util.threshold.OtsuThreshold;

import java.util.Arrays;
import java.util.zip.Inflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImagePipelineTest {

    // code, width, height, encoded length: every model the adapter maps
    private static final int[][] MODELS = {
            {0x08, 212, 104, 2756}, {0x0B, 212, 104, 5512}, {0x28, 296, 128, 4736}, {0x30, 296, 128, 4736},
            {0x2b, 296, 128, 9472}, {0x33, 296, 128, 9472}, {0x48, 400, 300, 15000}, {0x4b, 400, 300, 30000},
            {0x40, 400, 300, 30000}, {0x42, 400, 300, 30000}, {0x6a, 640, 384, 61440}, {0x7a, 640, 384, 61440},
            {0x8b, 960, 640, 153600}, {0x9b, 960, 640, 153600}, {0xa0, 250, 132, 4125}, {0xc0, 196, 96, 2880},
            {0xe0, 640, 360, 28800}, {0x10B, 250, 122, 8000}, {0x12B, 800, 480, 96000}, {0x13B, 800, 480, 96000},
            {0x148, 280, 480, 16800}, {0x13E, 800, 480, 96000}, {0x1138, 800, 480, 192000}};

    /** White, with a black left half and a red 8x8 block in the top left corner. */
    private static Bitmap picture(int w, int h) {
        // Red is tested first, so the 8x8 block stays red even though it lies in the black left
        // half.
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                pixels[y * w + x] = x < 8 && y < 8 ? Color.RED : x < w / 2 ? Color.BLACK : Color.WHITE;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    private static byte[] convert(int type, int w, int h) {
        return BitmapToBytesAdapter.convert(type, picture(w, h));
    }

    /**
     * Takes index, value pairs; each value is cast to byte, so 0xff compares equal to the byte -1.
     */
    private static void assertBytes(byte[] out, int... indexAndValue) {
        for (int i = 0; i < indexAndValue.length; i += 2)
            assertEquals("byte " + indexAndValue[i], (byte) indexAndValue[i + 1], out[indexAndValue[i]]);
    }

    private static byte[] inflate(byte[] data) throws Exception {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        // A 4096-byte buffer is enough for the 1000-byte sources used here; the assertion proves
        // the stream ended and no input was left over.
        byte[] out = new byte[4096];
        int n = inflater.inflate(out);
        assertTrue(inflater.finished() && inflater.getRemaining() == 0);
        return Arrays.copyOf(out, n);
    }

    @Test
    public void everyModelGivesItsEncodersLength() {
        for (DisplayModel model : DisplayModel.values()) {
            if (model == DisplayModel.EPA_LCD_640x384_BW) continue; // the adapter maps no encoder to it
            // get() fails the test if a model's code has no row in MODELS.
            int[] m = Arrays.stream(MODELS).filter(r -> r[0] == model.getCode()).findFirst().get();
            byte[] plain = convert(m[0], m[1], m[2]);
            assertEquals(model.name(), m[3], plain.length);
            // Setting 0x4000 on the code must leave the encoded bytes unchanged.
            assertArrayEquals(model.name(), plain, convert(0x4000 | m[0], m[1], m[2]));
        }
    }

    @Test
    public void newEncodersLayOutTheirBits() {
        // 640x360: 80 bytes a row, light bits set; the red block is dark
        assertBytes(convert(0xe0, 640, 360), 0, 0, 39, 0, 40, 0xff, 79, 0xff, 28799, 0xff);
        // 400x300: light plane, then red plane (a white pixel is not red)
        assertBytes(convert(0x42, 400, 300), 0, 0, 25, 0xff, 15000, 0xff, 15001, 0, 15025, 0, 15350, 0xff, 15400, 0);
        // 800x480: codes black 0, white 1, red 2, green 3, blue 4, yellow 5, orange 6; first pixel high
        Bitmap seven = picture(800, 480);
        // The colours are near, not exact, so the encoder must choose the closest of its seven
        // codes. They go at x 8..11 of row 0.
        int[] near = {Color.rgb(10, 240, 10), Color.rgb(0, 0, 200), Color.rgb(250, 250, 30), Color.rgb(255, 140, 0)};
        for (int i = 0; i < near.length; i++) seven.setPixel(8 + i, 0, near[i]);
        // At four bits a pixel, x 8 and 9 fill byte 4: green 3 in the high half and blue 4 in the
        // low, giving 0x34. Bytes 0..3 hold the red block as 0x22, and byte 6, x 12..13, is black
        // 0.
        assertBytes(BitmapToBytesAdapter.convert(0x1138, seven),
                0, 0x22, 3, 0x22, 4, 0x34, 5, 0x56, 6, 0, 199, 0, 200, 0x11, 399, 0x11, 3200, 0);
        // A bitmap of the wrong size is refused, with both sizes named in the message.
        assertEquals("Bitmap wrong resolution (800, 480):(400, 300)",
                assertThrows(ResolutionException.class, () -> convert(0x1138, 400, 300)).getMessage());
    }

    @Test
    public void existingFamiliesLayOutTheirBits() {
        // mono, turned -90: white rows first, 13 bytes a row, the black half from row 106
        assertBytes(convert(0x08, 212, 104), 0, 0xff, 13 * 105 + 12, 0xff, 13 * 106, 0);
        // dual plane, flipped upside down, light plane inverted: red rows 472..479
        assertBytes(convert(0x12B, 800, 480), 0, 0xff, 50, 0, 48000, 0, 48000 + 47100, 0, 48000 + 47200, 0xff);
        // four level, 2 bits a pixel: red 10, light 01
        assertBytes(convert(0x6a, 640, 384), 0, 0xaa, 1, 0xaa, 2, 0, 80, 0x55, 160 * 8, 0);
        // interlaced row pairs, 33 bytes each: pair 62 is rows 124 (white) and 125 (black)
        assertBytes(convert(0xa0, 250, 132), 0, 0xff, 33 * 62, 0xaa, 33 * 63, 0);
        // rotated gray, transposed: red 1100 a pixel pair, white 1111, black 0000
        assertBytes(convert(0x40, 400, 300), 0, 0xcc, 3, 0xcc, 4, 0, 150 * 99 + 149, 0, 150 * 100, 0xff);
        // turned 180 with rows padded to 30 bytes: white columns 0..97
        assertBytes(convert(0xc0, 196, 96), 0, 0xff, 11, 0xff, 12, 0xc0, 13, 0, 29, 0, 30, 0xff);
    }

    @Test
    public void otsuSplitsTwoLevels() {
        // grey levels: blue (0, 0, 255) is 29, red (255, 0, 0) is 75
        int[] pixels = {Color.BLUE, Color.RED, Color.BLUE, Color.RED, Color.RED, Color.BLUE};
        int[] histogram = new int[256];
        // getThreshold fills the histogram it is given, so the 3x2 input counts three pixels at
        // each of the two levels.
        int t = OtsuThreshold.getThreshold(pixels, 3, 2, histogram);
        // Any cut between the two levels separates them, so only the range is asserted.
        assertTrue(t >= 29 && t < 75);
        assertEquals(3, histogram[29]);
        assertEquals(3, histogram[75]);
    }

    @Test
    public void parseReadsHexPairs() {
        byte[] address = {(byte) 0xaa, (byte) 0xbb, 0x0c, 0x1d, (byte) 0xee, (byte) 0xff};
        assertArrayEquals(address, OtsuThreshold.parse("AA:BB:0C:1D:EE:FF"));
        assertArrayEquals(address, OtsuThreshold.parse("aa.bb.0c.1d.ee.ff"));
        assertArrayEquals(address, OtsuThreshold.parse("AABB0C1DEEFF"));
        // Separators ":" and "." or none are accepted. Empty input, a short pair, an empty or
        // trailing field, non-hex digits and "-" all give null.
        for (String bad : new String[]{"", "AA:BB:C", "AA::BB", "AA:BB:", "GG:00", "AA-BB"})
            assertNull(bad, OtsuThreshold.parse(bad));
    }

    @Test
    public void readerCompressesNatively() throws Exception {
        byte[] source = new byte[1000];
        for (int i = 0; i < source.length; i++) source[i] = (byte) (i * i / 7);
        // mirror bit 0: compress; mirror bit 1: compress2 over the two halves; flag 0x4000: as is
        assertArrayEquals(source, inflate(new BluetoothTransferReader(null, source, 0x48, 244).getData()));
        assertArrayEquals(source, inflate(new BluetoothTransferReader(null, source, 0x4b, 244).getData()));
        assertArrayEquals(source, new BluetoothTransferReader(null, source, 0x4000 | 0x4b, 244).getData());
    }

    @Test
    public void readerCutsNumberedBlocks() throws Exception {
        byte[] source = new byte[1000];
        for (int i = 0; i < source.length; i++) source[i] = (byte) i;
        // With 0x4000 the data is used as is, so the blocks slice source directly: 1000 bytes at
        // 240 a block make 5 blocks, the last holding 40.
        BluetoothTransferReader reader = new BluetoothTransferReader(null, source, 0x4000, 244);
        assertEquals(5, reader.getTotalBlocks());
        byte[] first = reader.nextBlock();
        assertEquals(244, first.length);
        // Each block starts with its number as four little-endian bytes, followed by up to 240
        // data bytes, which makes 244 the whole block size.
        assertArrayEquals(new byte[]{0, 0, 0, 0}, Arrays.copyOf(first, 4));
        assertArrayEquals(Arrays.copyOf(source, 240), Arrays.copyOfRange(first, 4, 244));
        assertTrue(reader.hasNext());
        // setBlockNumber jumps ahead: block 4 starts at 4 * 240 = 960 and holds the last 40 bytes.
        reader.setBlockNumber(4);
        byte[] last = reader.nextBlock();
        assertEquals(44, last.length);
        assertArrayEquals(new byte[]{4, 0, 0, 0}, Arrays.copyOf(last, 4));
        assertArrayEquals(Arrays.copyOfRange(source, 960, 1000), Arrays.copyOfRange(last, 4, 44));
        assertFalse(reader.hasNext());
    }
}
