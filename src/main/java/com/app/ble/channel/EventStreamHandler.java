/*
 * Reports image transfer progress and client state changes to Dart over the event channel as JSON
 * strings. Progress events have type 0 with address, whole percent and current block. State events
 * have type 1 with address, the state and a status code. Setup and in-progress states are dropped.
 * The listed failure and timeout states carry status 3, the four completion, disconnect and
 * setting-response states carry 5, and every other state carries 4. Events are sent only while a
 * Dart listener is attached.
 */
package com.app.ble.channel;

import android.app.Activity;
import android.content.Context;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;

import org.json.JSONException;
import org.json.JSONObject;

import com.prileren.BluetoothleTransfer.ByteUtils;
import com.prileren.BluetoothleTransfer.TransferListener;

public class EventStreamHandler implements EventChannel.StreamHandler, TransferListener {
  EventChannel.EventSink eventSink;
  Context context=null;
  public EventStreamHandler(Context context, FlutterEngine flutterEngine){
    this.context=context;
    BinaryMessenger messenger=flutterEngine.getDartExecutor().getBinaryMessenger();
    EventChannel channel=new EventChannel(messenger,"www.prileren.cn/event");
    channel.setStreamHandler(this);
  }
  @Override
  public void onCancel(Object arguments) {
    this.eventSink=null;
  }

  @Override
  public void onListen(Object arguments, EventChannel.EventSink eventSink) {
    this.eventSink=eventSink;
  }

  @Override
  public void onProgress(String address, float progress, int blockNumber) {
    ((Activity)context).runOnUiThread(()->{
      try{
        JSONObject obj=new JSONObject();
        obj.put("type",0);
        obj.put("address",address);
        // Progress is truncated, not rounded, so 99.9 is sent as 99.
        obj.put("percent",(int)progress);
        obj.put("currentBlock",blockNumber);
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
  public void onStateChanged(String address, ByteUtils.ClientState state) {
    try{
      JSONObject obj=new JSONObject();
      boolean discard=false;
      obj.put("type", 1);
      obj.put("address", address);
      // The enum constant is written into the JSON string through its toString.
      obj.put("value",state);
      switch(state) {
        case ClientBlockSize20:
        case ClientBlockSize244:
        case ClientReady:
        case ClientDeviceReady:
        case ClientImageTransfer:
        case ClientCompleteFeedbackOK:
          // These states are built into JSON but never sent.
          discard=true;
          break;
        case ClientDeviceConnectTimeout:
        case ClientDeviceDiscoverTimeout:
        case ClientDeviceMtuSetTimeoutFail:
        case ClientServiceMissingOnPeripheral:
        case ClientGotEnableUpdateScreenResponseFail:
        case ClientProcessStartCommandSentFail:
        case ClientImageTransferFailed:
        case ClientImageTransferTimeoutFailed:
        case ClientGotSetNewAddressResponseFail:
        case ClientSetRemoteDeviceSettingRequestResponseFail:
        case ClientExitRemoteDeviceSettingRequestResponseFail:
          obj.put("status",3);
          break;
        case ClientCompleteDeviceDisconnectedPositive:
        case ClientCompleteDeviceDisconnectedDuringProgramming:
        case ClientSetNewAddressOK:
        case ClientExitRemoteDeviceSettingRequestResponse:
          obj.put("status",5);
          break;
        // Status 4 covers every state not named above.
        default:
          obj.put("status",4);
      }
      // Sends only when a listener is attached and the state was not marked for discarding.
      if(eventSink!=null && !discard){
        eventSink.success(obj.toString());
      }
    }
    catch(JSONException je){
      je.printStackTrace();
    }
  }
}
