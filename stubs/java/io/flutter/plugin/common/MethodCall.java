package io.flutter.plugin.common;

import java.util.Map;

/**
 * Stand-in for Flutter's method call (a host program, not served here): the method's name and its
 * arguments by key.
 */
public class MethodCall {
  public final String method;
  /**
   * Flutter exposes the arguments as a public Object field; here they are only a private Map.
   */
  private final Map<String, Object> arguments;

  public MethodCall(String method, Map<String, Object> arguments) {
    this.method = method;
    this.arguments = arguments;
  }

  public boolean hasArgument(String key) {
    return arguments != null && arguments.containsKey(key);
  }

  @SuppressWarnings("unchecked")
  public <T> T argument(String key) {
    return arguments == null ? null : (T) arguments.get(key);
  }
}
