package com.uuzuche.lib_zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import app.barcode.decode.CaptureHandler;

import com.google.zxing.Result;

/**
 * Stand-in for the scanning library's capture screen (not served here). On create it makes the
 * capture handler; j0() returns it; a decoded Result becomes the activity's result and the screen
 * finishes.
 */
public class a_2 extends Activity {
  private CaptureHandler handler;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    handler = new CaptureHandler(this, null, null);
  }

  public Handler j0() {
    return handler;
  }

  /** Returns the decoded text as the result (extra "result") and finishes. */
  public void handleDecode(Result result) {
    setResult(RESULT_OK, new Intent().putExtra("result", result.getText()));
    finish();
  }
}
