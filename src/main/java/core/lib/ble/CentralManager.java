/*
 * A base for BLE managers. It keeps the context for subclasses and a cache of Peripheral objects
 * keyed by address string. Each Peripheral is created on first request and kept for the manager's
 * lifetime.
 */
package core.lib.ble;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out one Peripheral per address.
 */
public class CentralManager {
    protected Context context;
    private final Map<String, Peripheral> peripherals = new HashMap<>();

    public CentralManager(Context context) {
        this.context = context;
    }

    /**
     * The same Peripheral each time for the same address.
     */
    public synchronized Peripheral getPeripheral(String address) {
        // synchronized makes the lookup and the insert one step, so two threads asking for a new
        // address get the same Peripheral. Keys are compared as exact strings, so an address in
        // lower case and the same address in upper case are two keys.
        Peripheral peripheral = peripherals.get(address);
        if (peripheral == null) {
            peripheral = new Peripheral(context, address);
            peripherals.put(address, peripheral);
        }
        return peripheral;
    }
}
