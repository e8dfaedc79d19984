/*
 * Looks up BluetoothDevice methods by name on the given class, invokes them on the device through
 * reflection, and unboxes each result to boolean. setBluetoothPairingPin passes the device's own
 * runtime class to setPin, so callers need no Class object.
 */
package com.ixdadex.ble.device;

import android.bluetooth.BluetoothDevice;

/**
 * BluetoothDeviceのメソッドをリフレクションで呼び出す。例外は呼び出し元が処理する。
 */
public class BluetoothReflectMethod {

    /**
     * デバイスにPINコードを設定する。
     */
    public static boolean setPin(Class<?> btClass, BluetoothDevice device, String pinCode) throws Exception {
        // The PIN is turned into bytes with the platform default charset, and a null pinCode
        // throws NullPointerException before any reflective call.
        return (Boolean) btClass.getMethod("setPin", byte[].class).invoke(device, pinCode.getBytes());
    }

    /**
     * ユーザー入力によるペアリングを取り消す。
     */
    public static boolean cancelPairingUserInput(Class<?> btClass, BluetoothDevice device) throws Exception {
        return (Boolean) btClass.getMethod("cancelPairingUserInput").invoke(device);
    }

    /**
     * ペアリング要求に対してPINコードを設定する。
     */
    public static boolean setBluetoothPairingPin(BluetoothDevice device, String pinCode) throws Exception {
        return setPin(device.getClass(), device, pinCode);
    }

    /**
     * ボンディングを開始する。
     */
    public static boolean createBond(Class<?> btClass, BluetoothDevice device) throws Exception {
        return (Boolean) btClass.getMethod("createBond").invoke(device);
    }
}
