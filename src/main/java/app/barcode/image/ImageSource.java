/*
 * Presents a whole camera frame to ZXing as a LuminanceSource. Row and matrix reads go straight to
 * a PlanarYUVLuminanceSource whose crop covers the full frame. toBitmap draws the same luminance
 * as greyscale. The frame array is not copied here, so it must stay unchanged while it is being
 * decoded.
 */
package app.barcode.image;

import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;

/**
 * A camera frame's luminance plane as a ZXing LuminanceSource. ZXing's PlanarYUVLuminanceSource
 * reads the plane; it is final, so this class wraps it and adds toBitmap.
 */
public final class ImageSource extends LuminanceSource {

	private final PlanarYUVLuminanceSource yuvSource;

	ImageSource(byte[] data, int width, int height) {
		super(width, height);
		// The crop starts at left 0 and top 0 and spans the full width and height, and false means
		// no horizontal flip.
		yuvSource = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
	}

	@Override
	public byte[] getRow(int y, byte[] row) {
		return yuvSource.getRow(y, row);
	}

	@Override
	public byte[] getMatrix() {
		return yuvSource.getMatrix();
	}

	/**
	 * The frame as a greyscale bitmap of the same size: each luminance byte becomes an opaque
	 * grey pixel.
	 */
	public Bitmap toBitmap() {
		int width = getWidth();
		int height = getHeight();
		byte[] luminance = yuvSource.getMatrix();
		int[] pixels = new int[width * height];
		for (int i = 0; i < pixels.length; i++) {
			// & 0xff reads the signed byte as a value from 0 to 255.
			int grey = luminance[i] & 0xff;
			// Multiplying by 0x010101 repeats the grey byte in red, green and blue. For example,
			// grey 0x80 gives 0xFF808080.
			pixels[i] = 0xff000000 | (grey * 0x00010101);
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}
}
