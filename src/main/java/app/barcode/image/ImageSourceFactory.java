/*
 * A single shared factory, reached through getInstance, that wraps a frame's luminance bytes in an
 * ImageSource. It keeps no state between calls.
 */
package app.barcode.image;

/**
 * Makes the ImageSource that DecodeHandler decodes.
 */
public final class ImageSourceFactory {

	private static final ImageSourceFactory INSTANCE = new ImageSourceFactory();

	private ImageSourceFactory() {
	}

	public static ImageSourceFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * A source over a whole frame: data holds width * height luminance bytes, row by row.
	 */
	public ImageSource createSource(byte[] data, int width, int height) {
		return new ImageSource(data, width, height);
	}
}
