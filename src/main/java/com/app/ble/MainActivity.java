/*
 * Hosts the Flutter UI and connects the native Bluetooth layer to it when the engine is
 * configured. configureChannels creates the method handler and two event stream handlers. It then
 * initializes the BLE scanner with the device stream handler as its listener, builds the transfer
 * client from the scanner and the event handler, and gives both to the method handler. The screen
 * stays on while the window is shown, and the transfer client is stopped on destroy.
 */
package com.app.ble;

import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import app.scan.BleScanner;

import com.app.ble.channel.BluetoothMethodHandler;
import com.app.ble.channel.DeviceStreamHandler;
import com.app.ble.channel.EventStreamHandler;
import com.prileren.BluetoothleTransfer.BluetoothTransferClient;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.GeneratedPluginRegistrant;

public class MainActivity extends FlutterActivity {
  private static final String TAG=MainActivity.class.getSimpleName();
  BluetoothMethodHandler methodHandler;
  DeviceStreamHandler deviceStreamHandler;
  EventStreamHandler eventStreamHandler;
  BleScanner scanner;
  BluetoothTransferClient transfer;

  @Override
  public void configureFlutterEngine(FlutterEngine flutterEngine) {
    GeneratedPluginRegistrant.registerWith(flutterEngine);
    configureChannels(flutterEngine);
  }

  void configureChannels(FlutterEngine flutterEngine){
    methodHandler=new BluetoothMethodHandler(this, flutterEngine);
    deviceStreamHandler=new DeviceStreamHandler(this, flutterEngine);
    eventStreamHandler=new EventStreamHandler(this, flutterEngine);
    scanner=new BleScanner(this);
    scanner.init();
    scanner.setListener(deviceStreamHandler);
    scanner.setActivity(this);
    transfer=new BluetoothTransferClient(this, scanner, eventStreamHandler);
    // These setters must run before Dart calls arrive, because the method handler uses scanner and
    // transfer without null checks.
    methodHandler.setTransfer(transfer);
    methodHandler.setScanner(scanner);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState){
    super.onCreate(savedInstanceState);
    getWindow().setFlags(
      WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
      WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  @Override
  protected void onDestroy() {
    Log.d(TAG,"===>>>>> onDestroy");
    // transfer is assigned only in configureChannels, so the engine must have been configured
    // before this runs.
    transfer.stop();
    super.onDestroy();
  }
}
