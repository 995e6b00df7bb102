/*
 * Forwards BLE scan results to Dart over the device event channel. Each device becomes a JSON
 * object with tag name, address, signal strength, tag type and power, sent as a string. A single
 * device is sent as one object, and a batch is sent as one JSON array. Sending happens on the UI
 * thread and only while Dart listens: onListen stores the sink and onCancel clears it.
 */
package com.app.ble.channel;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import app.scan.BleDevice;
import app.scan.BleScanner;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceStreamHandler implements EventChannel.StreamHandler, BleScanner.ScanListener {
  private static String TAG=DeviceStreamHandler.class.getSimpleName();
  EventChannel.EventSink eventSink;
  /**
   * Must be an Activity, because both callbacks cast it to post work to the UI thread.
   */
  Context context=null;

  public DeviceStreamHandler(Context context, FlutterEngine flutterEngine){
    this.context=context;
    BinaryMessenger messenger=flutterEngine.getDartExecutor().getBinaryMessenger();
    EventChannel channel=new EventChannel(messenger,"www.prileren.cn/device");
    channel.setStreamHandler(this);
  }

  @Override
  public void onCancel(Object arguments) {
    this.eventSink=null;
  }

  @Override
  public void onListen(Object arguments, EventChannel.EventSink events) {
    this.eventSink=events;
  }

  @Override
  public void onDeviceFound(BleDevice device) {
    if(device==null) return;
    ((Activity)context).runOnUiThread(()->{
      try{
        JSONObject obj=new JSONObject();
        obj.put("tagName",device.getTagName());
        obj.put("address",device.getAddress());
        obj.put("rssi",device.getRssi());
        obj.put("tagType",device.getTagType());
        obj.put("power",device.getPower());
        Log.d(TAG,"===>>> device: "+obj.toString());
        // Checked when the posted task runs, so nothing is sent if Dart cancelled after the post.
        if(eventSink!=null){
          eventSink.success(obj.toString());
        }
      }
      catch(JSONException je){
        je.printStackTrace();
      }
    });
  }

  @Override
  public void onDevicesFound(List<BleDevice> devices) {
    if(devices==null) return;
    ((Activity)context).runOnUiThread(()->{
      JSONArray arr=new JSONArray();
      for(BleDevice device: devices){
        JSONObject obj=new JSONObject();
        // A device that fails to serialize is logged and left out of the array; the others are
        // still sent.
        try{
          obj.put("tagName", device.getTagName());
          obj.put("address",device.getAddress());
          obj.put("rssi",device.getRssi());
          obj.put("tagType",device.getTagType());
          obj.put("power",device.getPower());
          Log.d(TAG,"===>>> device: "+obj.toString());
          arr.put(obj);
        }
        catch(JSONException je){
          je.printStackTrace();
        }
      }
      // An empty device list still sends an empty array "[]".
      if(eventSink!=null){
        eventSink.success(arr.toString());
      }
    });
  }
}
