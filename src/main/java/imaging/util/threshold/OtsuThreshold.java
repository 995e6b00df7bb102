/*
 * Two unrelated static helpers. getThreshold builds a 256-bin histogram of an integer grey level
 * per pixel. It then tries every cut point once, growing the dark class's count and weighted sum
 * as it goes, so each level's variance takes constant time. parse checks hex text against one
 * pattern before converting it, so the conversion loop never meets a bad digit.
 */
package imaging.util.threshold;

import android.graphics.Color;

import java.util.Arrays;

/**
 * Otsu's threshold over the grey level the encoders use, and the hex text parser of
 * BluetoothTransferClient.enqueueNewAddress.
 */
public class OtsuThreshold {

    /**
     * Returns the grey level t that best splits the picture in two (largest between-class
     * variance); a pixel is light when (38 * r + 75 * g + 15 * b) >> 7 is above t.
     * When histogram is not null it receives the 256 counts of the grey levels.
     */
    public static int getThreshold(int[] pixels, int width, int height, int[] histogram) {
        int[] hist = histogram != null ? histogram : new int[256];
        // The first 256 entries of a caller's array are cleared, so it must hold at least 256 and
        // counts never build up across calls.
        Arrays.fill(hist, 0, 256, 0);
        // pixels must hold at least width * height entries, which are read in order. Entries past
        // that are ignored.
        int total = width * height;
        for (int i = 0; i < total; i++) {
            int pixel = pixels[i];
            // The weights sum to 128, so >> 7 gives a weighted mean from 0 to 255. Pure red (255,
            // 0, 0) gives 38 * 255 >> 7 = 75, and white gives 255.
            hist[(38 * Color.red(pixel) + 75 * Color.green(pixel) + 15 * Color.blue(pixel)) >> 7]++;
        }

        double sum = 0;
        for (int t = 0; t < 256; t++) {
            sum += (double) t * hist[t];
        }

        double sumDark = 0;
        int dark = 0;
        // Starting at -1 lets the first level with both classes non-empty win even when its
        // variance is 0.
        double best = -1;
        int thres = 0;
        for (int t = 0; t < 256; t++) {
            dark += hist[t];
            // Levels below the darkest one in use are skipped, because the dark class would be
            // empty.
            if (dark == 0) {
                continue;
            }
            int light = total - dark;
            // Once every pixel is dark no split is left, so the loop ends at the brightest level
            // in use.
            if (light == 0) {
                break;
            }
            sumDark += (double) t * hist[t];
            double meanDark = sumDark / dark;
            double meanLight = (sum - sumDark) / light;
            // dark * light * (gap between the means)² is the between-class variance times total²,
            // so it ranks the levels the same way.
            double between = (double) dark * light * (meanDark - meanLight) * (meanDark - meanLight);
            // The first best level wins, so a two-level picture splits at its dark level.
            if (between > best) {
                best = between;
                thres = t;
            }
        }
        // Stays 0 for an empty picture or one with a single grey level, since no level then has
        // both classes non-empty.
        return thres;
    }

    /**
     * Hex pairs with ':' or '.' between them or nothing ("AA:BB:CC:DD:EE:FF", "AABBCCDDEEFF")
     * give their bytes in order; any other text gives null.
     */
    public static byte[] parse(String text) {
        // The pattern allows mixed separators, as in "AA:BBCC.DD", and needs whole hex pairs. An
        // odd digit count, a trailing separator or an empty string fails.
        if (text == null || !text.matches("[0-9A-Fa-f]{2}([:.]?[0-9A-Fa-f]{2})*")) {
            return null;
        }
        // With the separators removed, the length is even, so every pair below parses.
        String hex = text.replace(":", "").replace(".", "");
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // The (byte) cast keeps the low 8 bits, so "FF" gives -1.
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
