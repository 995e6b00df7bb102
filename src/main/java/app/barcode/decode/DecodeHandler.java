/*
 * Decodes camera frames on the decode thread. A decode message carries the frame bytes in obj,
 * with width in arg1 and height in arg2. The frame is rotated a quarter turn, wrapped as an
 * ImageSource, binarized and searched by ZXing's MultiFormatReader. The outcome goes back to the
 * capture fragment's handler: decode_succeeded with the Result and a bitmap of the source, or
 * decode_failed. A quit message stops the looper that runs this handler.
 */
package app.barcode.decode;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import app.barcode.DecodeMessages;
import app.barcode.image.ImageSource;
import app.barcode.image.ImageSourceFactory;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.uuzuche.lib_zxing.activity.CaptureFragment;

import java.util.Hashtable;

/**
 * Runs on the decode thread's looper. Each decode message decodes one frame and reports success or
 * failure to the capture fragment's handler.
 */
final class DecodeHandler extends Handler {

	private static final String LOG_TAG = DecodeHandler.class.getSimpleName();

	private final MultiFormatReader reader;
	private final CaptureFragment captureFragment;

	DecodeHandler(CaptureFragment fragment, Hashtable<DecodeHintType, Object> hints) {
		reader = new MultiFormatReader();
    	reader.setHints(hints);
    	captureFragment = fragment;
	}
	
	@Override
	public void handleMessage(Message message) {
		if (message.what == DecodeMessages.decode) {
    		 decodeFrame((byte[]) message.obj, message.arg1, message.arg2);
    	} else if (message.what == DecodeMessages.quit) {
    		Looper.myLooper().quit();
    	}
	}

	private void decodeFrame(byte[] data, int width, int height) {
		long start = System.currentTimeMillis();

		// 图像旋转
		 byte[] rotatedData = new byte[data.length];       
         // Rotates clockwise. Pixel (x, y) of the width-by-height frame goes to row x, column
         // height-1-y of the rotated frame, whose rows are height wide. Example: with width 4 and
         // height 3, pixel (0,0) lands at index 0*3+3-0-1 = 2, the top-right corner.
         for (int y = 0; y < height; y++) {          
             for (int x = 0; x < width; x++)                      
                 rotatedData[x * height + height - y - 1] = data[x + y * width];               
         }
         // Swaps the dimensions to match the rotated buffer.
         int tmp = width;
         width = height;
         height = tmp;
		
		ImageSource source = ImageSourceFactory.getInstance().createSource(rotatedData, width,
				height);
		
		BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
		 Result rawResult = null;
		try {
			// Uses the hints set in the constructor, such as the possible formats and the result
			// point callback.
			rawResult = reader.decodeWithState(binaryBitmap);
		} catch (NotFoundException e) {
			// no barcode in this frame
		} finally {
			 // reset in finally clears the reader's state after every attempt, whether it found a
			 // code, found none or threw.
			 reader.reset();
		}

		if (rawResult != null) {
			long end = System.currentTimeMillis();
			Log.d(LOG_TAG, "Found barcode (" + (end - start) + " ms):\n"
					+ rawResult.toString());
			// Message.obtain takes a pooled message addressed to the fragment's handler, and
			// sendToTarget queues it there.
			Message message = Message.obtain(captureFragment.getHandler(), DecodeMessages.decode_succeeded, rawResult);
			Bundle bundle = new Bundle();
			bundle.putParcelable("barcode_bitmap",
					source.toBitmap());
			message.setData(bundle);
			message.sendToTarget();
		} else {
			Message.obtain(captureFragment.getHandler(), DecodeMessages.decode_failed).sendToTarget();
		}
	}

}
