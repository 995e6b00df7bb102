/*
 * Integer message ids. CaptureHandler sends decode and quit to DecodeThread, and the thread
 * answers with decode_succeeded or decode_failed.
 */
package app.barcode;

/**
 * Message ids passed between the capture screen's handler and the decode thread.
 */
public final class DecodeMessages {
	public static final int decode = 1;
	public static final int quit = 2;
	public static final int decode_succeeded = 3;
	public static final int decode_failed = 4;
}
