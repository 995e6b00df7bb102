package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Stand-in for Flutter's activity (a host program, not served here). On create it makes an engine
 * and calls the configure step configureFlutterEngine(engine) that the app overrides.
 */
public class FlutterActivity extends Activity {
  private FlutterEngine engine;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Unlike Flutter's activity, onCreate here only makes a bare engine and calls the configure
    // step; no view or Dart code starts.
    engine = new FlutterEngine();
    configureFlutterEngine(engine);
  }

  /** The configure step: the app registers its channels on the engine here. */
  public void configureFlutterEngine(FlutterEngine flutterEngine) {
  }

  public FlutterEngine getFlutterEngine() {
    return engine;
  }
}
