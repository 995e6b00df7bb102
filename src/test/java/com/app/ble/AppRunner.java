/*
 * Plays a recorded Dart-side session against the real app. First it grants the Bluetooth
 * permissions, enables the adapter and registers every tag listed in the calls file, and only then
 * builds MainActivity and takes its engine's binary messenger. Each step either runs the main
 * looper for a given time or invokes one method on the bluetooth channel and prints the answer.
 * Messages on the device and event channels print as they arrive. At the end it reports what each
 * tag received, then destroys the activity.
 */
package com.app.ble;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.os.Looper;

import com.prileren.BluetoothleTransfer.ByteUtils;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tag.Tag;

/**
 * The start: runs the app under Robolectric and plays its Dart side from the calls file named by
 * the system property "calls" (mvn -B -q test -Dtest=AppRunner -Dcalls=examples/calls.json).
 * The file is {"tags":[{name,address,type,power,service}], "steps":[{"call":..,"args":{..}} or
 * {"wait":ms}]}; an object given as an argument is sent as its JSON text, as the Dart side does.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {
  static void print(String line) {
    System.out.println(line);
  }

  /** Runs the main looper, where the app's events arrive, for ms milliseconds, its clock in step. */
  static void idle(long ms) throws InterruptedException {
    long end = System.currentTimeMillis() + ms;
    // Each turn advances the looper clock 10 ms and sleeps 10 ms of wall time, so work posted from
    // other threads gets run. Being a do-while, it still makes one turn for ms 0, which is how it
    // is used after every call.
    do {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      Thread.sleep(10);
    } while (System.currentTimeMillis() < end);
  }

  @Test
  public void run() throws Exception {
    // The path comes only from the calls property; without it, Paths.get receives null and the
    // test fails before anything runs.
    JSONObject file = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("calls")))));
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
    shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
    JSONArray tags = file.optJSONArray("tags");
    // The tags array is optional; if it is absent, no tag is registered.
    for (int i = 0; tags != null && i < tags.length(); i++) {
      JSONObject t = tags.getJSONObject(i);
      // A JSON null service is passed on as a Java null.
      Tag.add(t.getString("name"), t.getString("address"), t.getInt("type"), t.getInt("power"),
          t.isNull("service") ? null : t.getString("service"));
    }
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    BinaryMessenger messenger = controller.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
    // The listeners are registered before the first step, so messages caused by the first call are
    // printed too.
    messenger.listen("www.prileren.cn/device", null, event -> print("device: " + event));
    messenger.listen("www.prileren.cn/event", null, event -> print("event: " + event));
    JSONArray steps = file.getJSONArray("steps");
    for (int i = 0; i < steps.length(); i++) {
      JSONObject step = steps.getJSONObject(i);
      if (step.has("wait")) {
        idle(step.getLong("wait"));
        continue;
      }
      String name = step.getString("call");
      // When args is absent the call carries a null argument map, not an empty one.
      JSONObject args = step.optJSONObject("args");
      Map<String, Object> map = null;
      if (args != null) {
        map = new HashMap<>();
        for (Iterator<String> keys = args.keys(); keys.hasNext(); ) {
          String key = keys.next();
          Object value = args.get(key);
          // A nested object is sent as its JSON text, so {"x":1} arrives as the string {"x":1}.
          // Numbers, strings and arrays pass as org.json parsed them.
          map.put(key, value instanceof JSONObject ? value.toString() : value);
        }
      }
      // Answers print as "name -> result" whenever they come; the idle(0) that follows gives the
      // looper one turn before the next step.
      messenger.invokeMethod("www.prileren.cn/bluetooth", new MethodCall(name, map),
          new MethodChannel.Result() {
            public void success(Object result) { print(name + " -> " + result); }
            public void notImplemented() { print(name + " -> notImplemented"); }
          });
      idle(0);
    }
    // Reports each tag's image twice: as the bytes sent, and after inflation. inflated stays null
    // when the sent bytes were not zlib data.
    for (Tag t : Tag.all()) {
      print("tag " + t.name + " at " + t.address + ": image " + (t.image == null ? "none" : t.image.length
          + " bytes as sent, " + (t.inflated == null ? "not zlib" : t.inflated.length + " inflated"))
          + ", settings " + (t.settings == null ? "none" : ByteUtils.toHexString(t.settings)));
    }
    controller.destroy();
  }
}
