/*
 * Prepares a byte payload for block-wise BLE transfer and hands it out one block at a time. The
 * constructor either copies the source unchanged (type bit 0x4000) or packs it through native
 * compress functions, choosing the two-input form for double-mirror displays. It then splits the
 * result into blocks that each carry a 4-byte block number header. blockNumber is shared state:
 * nextBlock and hasNext read it, but only setBlockNumber changes it after construction, so the
 * caller must advance it between blocks.
 */
package com.prileren.BluetoothleTransfer;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

import lombok.Data;

@Data
public class BluetoothTransferReader {
    
    private static final String TAG = BluetoothTransferReader.class.getSimpleName();

    static {
        // The native library is loaded when the class initialises, before any compress call can
        // run.
        System.loadLibrary("ble_jni");
    }
    private static native byte[] compress(byte[] source);
    private static native byte[] compress2(byte[] source1,byte[] source2);

    private byte[] data;
    private int totalSize;
    private int totalBlocks;
    private int blockSize;
    private int blockNumber;

    public int getBlockNumber() {
        return blockNumber;
    }

    public void setBlockNumber(int blockNumber) {
        this.blockNumber = blockNumber;
    }

    public BluetoothTransferReader(Context context, byte[] source, int type, int blockSize) throws IOException {
        Log.d(TAG,"====1=====>>>>> type: "+type+" source: "+source.length+" blockSize: "+blockSize+ " ms: "+System.currentTimeMillis());
        // Bit 0x4000 marks a payload that is sent as-is, so no DisplayType is decoded and no
        // compression runs.
        if ((type&0x4000) == 0x4000){
            data = new byte[source.length];
            System.arraycopy(source,0,data,0,source.length);
        }else {
            DisplayType displayType = new DisplayType(type);
            if (displayType.getMirror() == DisplayType.MirrorMode.DoubleMirror) {
                // For double-mirror displays the source is split into two equal halves; with an
                // odd length the last byte is in neither half.
                byte[] source1 = new byte[source.length / 2];
                byte[] source2 = new byte[source.length / 2];
                System.arraycopy(source, 0, source1, 0, source1.length);
                System.arraycopy(source, source1.length, source2, 0, source2.length);
                data = compress2(source1, source2);
            } else {
                data = compress(source);
            }
        }

        this.blockSize = blockSize;

        totalSize = data.length;
        // Each block carries blockSize-4 data bytes after its header. For example, totalSize 1000
        // and blockSize 244 give 240 bytes per block, so 4 full blocks plus one for the remaining
        // 40 bytes: 5 blocks.
        totalBlocks = totalSize/(this.blockSize-4);
        if (totalSize%(this.blockSize-4)>0) totalBlocks+=1;

        blockNumber = 0;
        Log.d(TAG,"=====2====>>>>> type: "+type+" source: "+source.length+" blockSize: "+blockSize+ " ms: "+System.currentTimeMillis());
    }

    public float getProgress(){
        // Progress counts the current block as done; block 2 of 5 reports (2+1)/5*100 = 60.
        return (float)(blockNumber+1)/totalBlocks*100;
    }

    boolean hasNext(){
        // True until blockNumber reaches the last index, so with 5 blocks it turns false at block
        // 4.
        return blockNumber!=totalBlocks-1;
    }

    /**
     * Builds the current block: a 4-byte block number header followed by its part of the data.
     * @return the block bytes
     */
    byte[] nextBlock() {
        int start = blockNumber*(blockSize-4);
        int size = blockSize;
        // Only the last block is shorter; in the 1000-byte example block 4 holds 1000-4*240 = 40
        // data bytes, so 44 bytes with the header.
        if (blockNumber==totalBlocks-1){
            size = totalSize - blockNumber*(blockSize-4);
            size+=4;
        }
        Log.d(TAG,"BluetoothLETransferReader next (length:"+size+" totalBlocks:"+totalBlocks+" blockNumber:"+blockNumber+" blockSize:"+blockSize+" totalSize:"+totalSize+")");
        byte[] next = new byte[size];
        /*
          add block number to header
          0~3 bytes is block number
         */
        for (int i = 0; i < 4 ; i++) {
            // Bytes 0 to 3 are filled by ByteUtils.getByte for byte indexes 0 to 3 of blockNumber.
            next[i] = ByteUtils.getByte(blockNumber,i);
        }
        System.arraycopy(data,start,next,4,size-4);

        return next;
    }
}
