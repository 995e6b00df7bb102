/*
 * Callback for upload progress and client state changes, per device address.
 */
package com.prileren.BluetoothleTransfer;

public interface TransferListener {
	void onProgress(String address, float percentage,int blockNumber);
	void onStateChanged(String address, ByteUtils.ClientState state);
}
