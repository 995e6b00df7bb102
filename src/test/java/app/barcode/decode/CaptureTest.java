/*
 * Robolectric tests that run camera-sized frames through CaptureFragment's CaptureHandler and its
 * decode thread. Each test builds a white 320x240 luminance frame, draws a code's dark modules
 * into it and hands it to decodeFrame. It then polls the main looper's queue for the thread's
 * reply and idles the looper, so the handler passes a success on to the fragment. The fragment is
 * expected to finish the activity with the decoded text as its result. tearDown quits the decode
 * thread after every test, so no thread outlives its test.
 */
package app.barcode.decode;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import app.barcode.DecodeMessages;
import app.label.element.QrCodeElement;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.aztec.AztecWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.uuzuche.lib_zxing.activity.CaptureFragment;

import java.util.Arrays;
import java.util.function.BiPredicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

	// A landscape camera frame; DecodeHandler turns it upright before decoding.
	private static final int W = 320, H = 240;

	private Activity activity;
	private CaptureHandler handler;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		CaptureFragment fragment = new CaptureFragment();
		// commitNow runs the transaction at once, so the fragment has passed through its lifecycle
		// before getHandler is read.
		activity.getFragmentManager().beginTransaction().add(fragment, "capture").commitNow();
		// The cast fails unless the fragment's handler is this module's CaptureHandler.
		handler = (CaptureHandler) fragment.getHandler();
	}

	@After
	public void tearDown() {
		handler.quit();
	}

	/** A white luminance frame with the dark pixels of a w x h code placed at (40, 20). */
	private static byte[] frame(int w, int h, BiPredicate<Integer, Integer> dark) {
		// New arrays are zero-filled, so the fill with 0xff is what makes the frame white. Dark
		// pixels are then set to 0.
		byte[] frame = new byte[W * H];
		Arrays.fill(frame, (byte) 0xff);
		// With w and h of at most 200 and the offset (40, 20), rows end by 219 of 240 and columns
		// by 239 of 320, so no write wraps into another row.
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				if (dark.test(x, y))
					frame[(y + 20) * W + x + 40] = 0;
		return frame;
	}

	/** Hands the frame to the capture handler; returns the message the decode thread answers with. */
	private int decode(byte[] frame) throws InterruptedException {
		handler.decodeFrame(frame, W, H);
		// Up to 1000 polls 10 ms apart, about 10 s, before giving up with 0. No DecodeMessages id
		// uses 0.
		for (int i = 0; i < 1000; i++) {
			for (int what : new int[] {DecodeMessages.decode_succeeded, DecodeMessages.decode_failed}) {
				if (handler.hasMessages(what)) {
					// The reply sits queued on the main looper until it is idled. Idling it is
					// what delivers the reply to handleMessage and so to the fragment.
					shadowOf(getMainLooper()).idle();
					return what;
				}
			}
			Thread.sleep(10);
		}
		return 0;
	}

	private void assertResult(String text) {
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(text, shadowOf(activity).getResultIntent().getStringExtra("result"));
	}

	@Test
	public void qrCodeFrameReturnsItsTextToCaptureScreen() throws Exception {
		// The 200x200 bitmap matches the w and h given to frame(), so every module is drawn.
		Bitmap qr = QrCodeElement.createQrBitmap("SHELF-TAG 0042", 200, 200);
		assertEquals(DecodeMessages.decode_succeeded,
				decode(frame(200, 200, (x, y) -> qr.getPixel(x, y) == Color.BLACK)));
		assertResult("SHELF-TAG 0042");
	}

	@Test
	public void blankFrameFailsAndScreenWaitsForNextFrame() throws Exception {
		// With w and h of 0 the loops never call the predicate, so the null is never used and the
		// frame stays all white.
		assertEquals(DecodeMessages.decode_failed, decode(frame(0, 0, null)));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void defaultFormatsAreOneDQrAndDataMatrix() throws Exception {
		// The capture screen gives no formats: Aztec is outside the default groups.
		BitMatrix aztec = new AztecWriter().encode("AZTEC", BarcodeFormat.AZTEC, 150, 150);
		assertEquals(DecodeMessages.decode_failed, decode(frame(150, 150, aztec::get)));
		// Code 128 is in the 1D group; drawn with its bars across the frame, it reads upright
		// after the rotation.
		BitMatrix bars = new Code128Writer().encode("12345678", BarcodeFormat.CODE_128, 200, 60);
		// bars.get(y, x) transposes the 200x60 matrix into a region 60 wide and 200 tall, so each
		// bar becomes a horizontal line in the landscape frame.
		assertEquals(DecodeMessages.decode_succeeded, decode(frame(60, 200, (x, y) -> bars.get(y, x))));
		assertResult("12345678");
	}

	@Test
	public void timeoutTaskFinishesActivity() {
		// Runs the task directly rather than through a timer, so only its run behaviour is
		// checked.
		new ActivityTimeoutTask(activity).run();
		assertTrue(activity.isFinishing());
	}
}
