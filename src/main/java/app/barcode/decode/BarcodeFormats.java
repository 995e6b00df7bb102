/*
 * Builds four fixed lists of ZXing barcode formats once, when the class loads, for use as decode
 * format sets. The product list holds UPC-A, UPC-E, EAN-13 and EAN-8. The 1D list adds Code 39,
 * Code 93, Code 128 and ITF to those, and the QR and Data Matrix lists each hold one format.
 */
package app.barcode.decode;

import com.google.zxing.BarcodeFormat;

import java.util.Vector;
import java.util.regex.Pattern;

public class BarcodeFormats {

	private static final Pattern COMMA_PATTERN = Pattern.compile(",");

	public static final Vector<BarcodeFormat> PRODUCT_FORMATS;

	public static final Vector<BarcodeFormat> ONE_D_FORMATS;

	public static final Vector<BarcodeFormat> QR_CODE_FORMATS;

	public static final Vector<BarcodeFormat> DATA_MATRIX_FORMATS;
	static {
		PRODUCT_FORMATS = new Vector<BarcodeFormat>(5);
		PRODUCT_FORMATS.add(BarcodeFormat.UPC_A);
		PRODUCT_FORMATS.add(BarcodeFormat.UPC_E);
		PRODUCT_FORMATS.add(BarcodeFormat.EAN_13);
		PRODUCT_FORMATS.add(BarcodeFormat.EAN_8);

		// Capacity is 4 + 4 = 8: the product formats plus four more 1D formats.
		ONE_D_FORMATS = new Vector<BarcodeFormat>(PRODUCT_FORMATS.size() + 4);
		ONE_D_FORMATS.addAll(PRODUCT_FORMATS);
		ONE_D_FORMATS.add(BarcodeFormat.CODE_39);
		ONE_D_FORMATS.add(BarcodeFormat.CODE_93);
		ONE_D_FORMATS.add(BarcodeFormat.CODE_128);
		ONE_D_FORMATS.add(BarcodeFormat.ITF);
		
		QR_CODE_FORMATS = new Vector<BarcodeFormat>(1);
		QR_CODE_FORMATS.add(BarcodeFormat.QR_CODE);
		
		DATA_MATRIX_FORMATS = new Vector<BarcodeFormat>(1);
		DATA_MATRIX_FORMATS.add(BarcodeFormat.DATA_MATRIX);
	}
}
