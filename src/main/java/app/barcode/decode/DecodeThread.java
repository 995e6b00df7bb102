/*
 * Runs a looper thread that owns a DecodeHandler, so frames are decoded off the caller's thread.
 * The constructor builds the decode hints: the requested formats, or all 1D, QR and Data Matrix
 * formats when none are given, plus an optional character set and the result point callback.
 * getHandler blocks until run has created the handler, so the thread must be started before
 * getHandler is called.
 */
package app.barcode.decode;

import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ResultPointCallback;
import com.uuzuche.lib_zxing.activity.CaptureFragment;

import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

final class DecodeThread extends Thread {

    private final CaptureFragment captureFragment;
    private final Hashtable<DecodeHintType, Object> decodeHints;
    private Handler handler;
    private final CountDownLatch handlerReady;

    DecodeThread(CaptureFragment fragment, Vector<BarcodeFormat> decodeFormats,
            String characterSet, ResultPointCallback resultPointCallback) {

    	this.captureFragment = fragment;
        handlerReady = new CountDownLatch(1);
        decodeHints = new Hashtable<DecodeHintType,Object>(3);

        if (decodeFormats == null || decodeFormats.isEmpty()) {
        	decodeFormats = new Vector<BarcodeFormat>();
        	decodeFormats.addAll(BarcodeFormats.ONE_D_FORMATS);
        	decodeFormats.addAll(BarcodeFormats.QR_CODE_FORMATS);
        	decodeFormats.addAll(BarcodeFormats.DATA_MATRIX_FORMATS);
        }
        decodeHints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);

    	if (characterSet != null) {
    		decodeHints.put(DecodeHintType.CHARACTER_SET, characterSet);
    	}
        // resultPointCallback must be non-null, because Hashtable rejects null values.
        decodeHints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, resultPointCallback);
    }
    
    Handler getHandler() {
        try {
            // If interrupted while waiting, it returns the field as it stands, which may still be
            // null.
            handlerReady.await();
        } catch (InterruptedException ie) {
            // continue
        }
        return handler;
    }

    @Override
    public void run() {
        Looper.prepare();
        handler = new DecodeHandler(captureFragment, decodeHints);
        // Released only after the handler is assigned, so callers that waited see a non-null
        // handler.
        handlerReady.countDown();
        Looper.loop();
    }

}
