package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

/**
 * Stand-in for Flutter's engine (a host program, not served here): getDartExecutor() gives the
 * Dart executor, whose getBinaryMessenger() gives the messenger that carries the channels.
 */
public class FlutterEngine {
  /**
   * Made with no Context or native engine, unlike Flutter's.
   */
  private final DartExecutor dartExecutor = new DartExecutor();

  public DartExecutor getDartExecutor() {
    return dartExecutor;
  }
}
