/*
 * Connection states that OMRONBLEDevice keeps in deviceState and reports to callbacks.
 */
package com.ixdadex.ble.device;

/**
 * OMRONBLEDeviceの接続状態。
 */
public enum OMRONBLEDeviceState {
    STATE_CONNECTING,
    STATE_DISCONNECTING,
    STATE_DISCONNECTED
}
