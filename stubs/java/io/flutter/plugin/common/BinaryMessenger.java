package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Flutter's messenger (a host program, not served here). It keeps each channel's
 * handler by channel name, so that the Dart side's part can call a method or listen to a stream;
 * no codec.
 */
public class BinaryMessenger {
  /**
   * A channel with no handler throws a NullPointerException here, while Flutter answers the Dart
   * side with an empty reply.
   */
  private final Map<String, Object> handlers = new HashMap<>();

  void setHandler(String channel, Object handler) {
    handlers.put(channel, handler);
  }

  /** The Dart side's method call: hands the call to the channel's handler. */
  public void invokeMethod(String channel, MethodCall call, MethodChannel.Result result) {
    ((MethodChannel.MethodCallHandler) handlers.get(channel)).onMethodCall(call, result);
  }

  /** The Dart side starts listening on an event channel. */
  public void listen(String channel, Object arguments, EventChannel.EventSink events) {
    ((EventChannel.StreamHandler) handlers.get(channel)).onListen(arguments, events);
  }

  /** The Dart side stops listening on an event channel. */
  public void cancel(String channel, Object arguments) {
    ((EventChannel.StreamHandler) handlers.get(channel)).onCancel(arguments);
  }
}
