/*
 * Connects the capture screen to a background decoder. Constructing the handler starts
 * DecodeThread with the requested formats, the character set and a point callback that does
 * nothing. decodeFrame posts each frame to the decode thread's own handler as a decode message.
 * Replies come back as messages on the main looper, and only a success is passed on to the
 * fragment. quit ends the thread by sending it a quit message, then blocks until the thread has
 * ended.
 */
package app.barcode.decode;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.barcode.DecodeMessages;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.uuzuche.lib_zxing.activity.CaptureFragment;

import java.util.Vector;

/**
 * The capture screen's handler. It starts DecodeThread, hands it camera frames, and receives its
 * decode_succeeded and decode_failed messages on the main looper.
 */
public final class CaptureHandler extends Handler {

	private final CaptureFragment fragment;
	private final DecodeThread decodeThread;

	// The reader requires a callback; found points are not shown.
	private static final class PointCallback implements ResultPointCallback {
		@Override
		public void foundPossibleResultPoint(ResultPoint point) {
		}
	}

	/**
	 * @param formats formats to look for; null means BarcodeFormats' 1D, QR and Data Matrix groups
	 * @param characterSet character set of the barcode text; null leaves it to the reader
	 */
	public CaptureHandler(CaptureFragment fragment, Vector<BarcodeFormat> formats, String characterSet) {
		// Bound to the main looper whatever thread builds the handler, so handleMessage and
		// fragment.handleDecode always run on the UI thread.
		super(Looper.getMainLooper());
		this.fragment = fragment;
		decodeThread = new DecodeThread(fragment, formats, characterSet, new PointCallback());
		decodeThread.start();
	}

	/**
	 * Hands one frame's luminance bytes (width * height, row by row) to the decode thread.
	 */
	public void decodeFrame(byte[] data, int width, int height) {
		// arg1 and arg2 carry the width and height, and obj carries the byte array. The array is
		// not copied here, so the caller must not refill it before the decode thread has read it.
		Message.obtain(decodeThread.getHandler(), DecodeMessages.decode, width, height, data).sendToTarget();
	}

	@Override
	public void handleMessage(Message message) {
		if (message.what == DecodeMessages.decode_succeeded) {
			fragment.handleDecode((Result) message.obj);
		}
		// decode_failed: nothing to do until the next frame arrives.
	}

	/**
	 * Stops the decode thread and waits for it to end.
	 */
	public void quit() {
		Message.obtain(decodeThread.getHandler(), DecodeMessages.quit).sendToTarget();
		try {
			// Blocks the caller until the decode thread has handled quit and ended. An interrupt
			// ends the wait early and quit returns anyway.
			decodeThread.join();
		} catch (InterruptedException e) {
			// continue
		}
	}
}
