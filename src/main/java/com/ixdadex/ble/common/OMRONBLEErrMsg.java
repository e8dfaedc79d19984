package com.ixdadex.ble.common;

/**
 * onFailureに渡すエラー。
 */
public enum OMRONBLEErrMsg {
    /**
     * 血圧計に接続できない。
     */
    IXDADEX_BLE_ERROR_DEVICE_CAN_NOT_CONNECT,
    /**
     * バッテリー残量を読み取れない。
     */
    IXDADEX_BLE_ERROR_CAN_NOT_READ_BATTERY
}
