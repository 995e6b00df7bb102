package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

/**
 * Stand-in for Flutter's Dart executor (a host program, not served here): getBinaryMessenger()
 * gives its messenger.
 */
public class DartExecutor {
  private final BinaryMessenger messenger = new BinaryMessenger();

  public BinaryMessenger getBinaryMessenger() {
    return messenger;
  }
}
