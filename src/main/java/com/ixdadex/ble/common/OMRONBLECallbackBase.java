package com.ixdadex.ble.common;

/**
 * コールバックの共通インターフェース。
 */
public interface OMRONBLECallbackBase {
    /**
     * 処理が失敗したとき呼び出される。
     */
    public void onFailure(OMRONBLEErrMsg errMsg);
}
