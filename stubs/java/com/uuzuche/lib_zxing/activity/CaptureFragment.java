package com.uuzuche.lib_zxing.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import app.barcode.decode.CaptureHandler;

import com.google.zxing.Result;

/**
 * Stand-in for the scanning library's capture fragment (not served here). On create it makes the
 * capture handler; getHandler() returns it; a decoded Result becomes its activity's result and the
 * activity finishes.
 */
public class CaptureFragment extends Fragment {
  private CaptureHandler handler;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Unlike the library's fragment, no camera or view is set up; the handler gets two nulls.
    handler = new CaptureHandler(this, null, null);
  }

  public Handler getHandler() {
    return handler;
  }

  /** Returns the decoded text as the activity's result (extra "result") and finishes it. */
  public void handleDecode(Result result) {
    Activity activity = getActivity();
    activity.setResult(Activity.RESULT_OK, new Intent().putExtra("result", result.getText()));
    activity.finish();
  }
}
