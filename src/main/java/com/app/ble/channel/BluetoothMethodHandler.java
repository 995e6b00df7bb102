/*
 * Answers Dart calls on the bluetooth method channel. Scan calls go to the BleScanner. nativeImage
 * parses template JSON, renders it to a bitmap and saves it as a PNG in the app's files directory
 * under the given name. updateImage loads the PNG saved under a device address and hands it to the
 * transfer client. setTypeface replaces the shared default element typeface, and setAddress queues
 * an address change. The scanner and transfer client are set after construction and must be in
 * place before calls arrive.
 */
package com.app.ble.channel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;

import app.template.Template;
import app.template.TemplateLoader;
import app.label.element.BaseElement;
import app.scan.BleScanner;

import com.prileren.BluetoothleTransfer.BluetoothTransferClient;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;

public class BluetoothMethodHandler implements MethodChannel.MethodCallHandler {
  Context context;
  MethodChannel channel;
  BleScanner scanner;
  BluetoothTransferClient transfer;
  public BluetoothMethodHandler(Context context, FlutterEngine flutterEngine){
    this.context=context;
    BinaryMessenger messenger=flutterEngine.getDartExecutor().getBinaryMessenger();
    channel=new MethodChannel(messenger,"www.prileren.cn/bluetooth");
    channel.setMethodCallHandler(this);
  }

  public void setScanner(BleScanner scanner) {
    this.scanner = scanner;
  }

  public void setTransfer(BluetoothTransferClient transfer) {
    this.transfer = transfer;
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    // Most methods reply OK; updateImage replies FAIL when it returns false, and unknown methods
    // get notImplemented.
    String out="OK";
    switch(call.method){
      case "startScan":
        scanner.startScan();
        break;
      case "stopScan":
        scanner.stopScan();
        break;
      case "updateImage":
        out=updateImage(call)?"OK":"FAIL";
        break;
      case "nativeImage":
        // Replies with the saved file path instead of OK, or with an empty string when arguments
        // are missing or saving fails.
        result.success(saveNativeImage(call));
        return;
      case "setTypeface":
        setTypeface(call);
        break;
      case "setAddress":
        updateAddress(call);
        break;
      default:
        result.notImplemented();
        return;
    }
    result.success(out);
  }

  private void updateAddress(MethodCall call){
    // Does nothing when either address is missing. An interrupted enqueue is only logged, and Dart
    // still receives OK.
    if (call.hasArgument("oldAddress") && call.hasArgument("newAddress")) {
      String oldAddress = call.argument("oldAddress");
      String newAddress = call.argument("newAddress");

      try {
        this.transfer.enqueueNewAddress(oldAddress, newAddress);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }

  private void setTypeface(MethodCall call){
    if (!call.hasArgument("fontFile")) { return; }

    String fontFilePath = call.argument("fontFile");

    // Assigns the static default, so every BaseElement that reads it from now on uses this font.
    BaseElement.defaultTypeface = Typeface.createFromFile(fontFilePath);
  }

  String saveNativeImage(MethodCall call){
    String file="";
    try{
      if(!call.hasArgument("name") || !call.hasArgument("data")) return file;
      String name=call.argument("name");
      String templateJSON=call.argument("data");
      Template template= TemplateLoader.parse(templateJSON);
      Bitmap bitmap=TemplateLoader.render(context, template);
      file=this.getImagePath(name);
      this.writePng(file,bitmap);
    }
    catch(JSONException | IOException je){
      je.printStackTrace();
      file="";
    }
    return file;
  }

  /**
   * Example: name "A1" gives <filesDir>/A1.png.
   */
  String getImagePath(String name) {
    return context.getFilesDir().getAbsolutePath() + File.separator + name + ".png";
  }

  String writePng(String file,Bitmap bitmap) throws IOException{
    File pngFile=new File(file);
    // Deletes an existing file first so the new PNG replaces it.
    if(pngFile.exists()){ pngFile.delete();}
    FileOutputStream fos=new FileOutputStream(pngFile);
    // PNG is lossless, so the quality value of 100 does not change the output.
    bitmap.compress(Bitmap.CompressFormat.PNG,100,fos);
    fos.flush();
    fos.close();
    return file;
  }

  boolean updateImage(MethodCall call){
    try{
      if(!call.hasArgument("address")) return false;
      String address=call.argument("address");
      if(!call.hasArgument("type")) return false;
      // Dart must send type as an integer, since it is unboxed to int here.
      int type=call.argument("type");
      // Images are looked up by address, so nativeImage must first have saved one with the address
      // as its name.
      String file=this.getImagePath(address);
      Bitmap bitmap=BitmapFactory.decodeFile(file);
      // decodeFile returns null when the file is missing or cannot be decoded.
      if(bitmap==null) return false;
      transfer.sendBitmap(address,bitmap,type);
    }
    catch(InterruptedException ie){
      ie.printStackTrace();
      return false;
    }
    return true;
  }

}
