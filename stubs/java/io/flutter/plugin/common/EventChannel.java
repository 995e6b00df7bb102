package io.flutter.plugin.common;

/**
 * Stand-in for Flutter's event channel (a host program, not served here).
 */
public class EventChannel {
  private final BinaryMessenger messenger;
  private final String name;

  public EventChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void setStreamHandler(StreamHandler handler) {
    messenger.setHandler(name, handler);
  }

  public interface StreamHandler {
    void onListen(Object arguments, EventSink events);

    void onCancel(Object arguments);
  }

  /**
   * Unlike Flutter's EventSink, this one has no error or endOfStream.
   */
  public interface EventSink {
    void success(Object event);
  }
}
