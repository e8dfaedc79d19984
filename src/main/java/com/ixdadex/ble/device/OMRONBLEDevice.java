/*
 * Wraps one Android BluetoothDevice and drives its connection, pairing and GATT events for
 * concrete subclasses. connect opens a GATT client and registers a receiver for pairing, bond and
 * found intents, and with a PIN it answers pairing through BluetoothReflectMethod. GATT events
 * flow through mGattCallback into the abstract onMy* hooks, and a completed bond reaches onBonded.
 * Connection progress goes to OMRONBLEDeviceConnectionCB, and any disconnect or GATT error
 * releases the receiver and closes the client. readBatteryLevel needs an open, discovered GATT
 * client from an earlier connect, or it reports failure at once.
 */
package com.ixdadex.ble.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import java.util.UUID;

import com.ixdadex.ble.common.OMRONBLECallbackBase;
import com.ixdadex.ble.common.OMRONBLEErrMsg;

/**
 * @class
 * OMRONを他のBluetoothDeviceと区別するためのクラス。
 *
 */
public abstract class OMRONBLEDevice {

    /**
     *@protected
     * OMRONBLEDecice生成に必要
     */
    protected Context mContext;

    /**
     *@protected
     * OMRONBLEDecice生成に必要
     */
    protected BluetoothDevice mBluetoothDevice;

    /**
     * Set by connect and reset to null by releaseConnection; while null the bond receiver drops
     * every intent and readBatteryLevel fails immediately.
     */
    protected BluetoothGatt mBluetoothGatt;

    /**
     *@protected
     * 状態
     */
    protected OMRONBLEDeviceState deviceState = OMRONBLEDeviceState.STATE_DISCONNECTED;

    /**
     * Never cleared here, so once set it also receives the result of any later battery-level read,
     * including reads started by subclasses.
     */
    protected OMRONBLEReadBatteryCB mOMRONBLEReadBatteryCB;

    /**
     * Tracks whether mBondingBroadcastReceiver is registered, so repeated connects register it
     * once and unregistering happens only when registered; unregistering an unregistered receiver
     * throws IllegalArgumentException.
     */
    private enum BindRegisterState {
        /**
         *@enum
         * バインド登録済
         */
        REGISTED,
        /**
         *@enum
         * バインド未登録
         */
        UNREGISTED
    }
    private BindRegisterState mBindRegisterState = BindRegisterState.UNREGISTED;

    /**
     * Pairing-request action as a string; registBindBroacast adds it to the filter only from API
     * 18 up.
     */
    private static final String ACTION_PAIRING_REQUEST = "android.bluetooth.device.action.PAIRING_REQUEST";
    /**
     *@constructor
     * @param bluetoothDevice ペアリングデバイス。<br>
     * @param context コンテキスト
     */
    public OMRONBLEDevice(BluetoothDevice bluetoothDevice, Context context) {
        // Only stores the device and context; no connection starts until connect is called.
        mBluetoothDevice = bluetoothDevice;
        mContext = context;
    }

    /**
     * @protected
     * ペアリング用のPINコード。
     *
     */
    protected String mPinCode;

    /**
     * Replaced by every connect and disconnect call and every notification null-checks it, so only
     * the most recent caller hears state changes.
     */
    protected OMRONBLEDeviceConnectionCB mOMRONBLEDeviceConnectionCB;

    /**
     * STATE_CONNECTING is reported before the GATT call, and the receiver is registered first so
     * bond and pairing intents raised during connection are caught. autoConnect is false, so the
     * system makes a direct connection attempt rather than waiting for the device to appear.
     */
    private void connect() {
        deviceState = OMRONBLEDeviceState.STATE_CONNECTING;
        if (mOMRONBLEDeviceConnectionCB != null) {
            mOMRONBLEDeviceConnectionCB.onConnectionStateChange(OMRONBLEDeviceState.STATE_CONNECTING);
        }
        registBindBroacast();
        mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
    }

    /**
     * 接続処理を行う。
     * @param callback 接続状態をコールバックする先
     */
    public void connect(OMRONBLEDeviceConnectionCB callback) {
        // Clears any PIN from an earlier call, so the receiver leaves pairing to the system
        // instead of using the reflection helpers.
        mPinCode = null;
        mOMRONBLEDeviceConnectionCB = callback;
        connect();
    }

    /**
     * 接続処理を行う。
     * @param callback 接続状態をコールバックする先
     */
    public void connect(OMRONBLEDeviceConnectionCB callback, String pinCode) {
        // onActionFound and onPairingRequest read this PIN; null behaves the same as the
        // one-argument overload.
        mPinCode = pinCode;
        mOMRONBLEDeviceConnectionCB = callback;
        connect();
    }

    /**
     * 接続状態のコールバックを解除する。
     */
    public void removeOMRONBLEDeviceConnectionCB() {
        // State changes and cleanup still happen after this; they are just not reported.
        mOMRONBLEDeviceConnectionCB = null;
    }

    /**
     * 接続状態監視をコールバックする
     */
    public interface OMRONBLEDeviceConnectionCB extends OMRONBLECallbackBase {
        /**
         * 接続状態が変更したとき呼び出される。
         */
        public void onConnectionStateChange(OMRONBLEDeviceState state);
    }

    /**
     * 切断処理を行う。
     * @param callback 切断状態をコールバックする先
     */
    public void disconnect(OMRONBLEDeviceConnectionCB callback) {
        // The new callback replaces the connect callback, so STATE_DISCONNECTING and
        // STATE_DISCONNECTED go to this caller.
        mOMRONBLEDeviceConnectionCB = callback;
        deviceState = OMRONBLEDeviceState.STATE_DISCONNECTING;
        if (mOMRONBLEDeviceConnectionCB != null) {
            mOMRONBLEDeviceConnectionCB.onConnectionStateChange(deviceState);
        }
        if (mBluetoothGatt != null) {
            // STATE_DISCONNECTED comes back through mGattCallback.
            mBluetoothGatt.disconnect();
        } else {
            // With no GATT client the callback is invoked directly with success and disconnected,
            // so releaseConnection runs and STATE_DISCONNECTED is reported before this method
            // returns.
            mGattCallback.onConnectionStateChange(null, BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_DISCONNECTED);
        }
    }

    /**
     * 血圧計の接続先のデバイス情報を取得する。
     * @return BluetoothDevice 血圧計の接続先デバイスが存在するとき
     * @return null 血圧計の接続先デバイスが存在しないとき
     */
    public BluetoothDevice getDevInfo() {
        // Returns the device given to the constructor; nothing here sets it to null.
        return mBluetoothDevice;
    }

    /**
     * 血圧計への接続完了を通知する。
     */
    protected abstract void onConnected();

    /**
     * Called from connect; the state check keeps a second connect from registering the same
     * receiver twice.
     */
    private void registBindBroacast() {
        if (mBindRegisterState == BindRegisterState.UNREGISTED) {
            IntentFilter fi = new IntentFilter();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                fi.addAction(ACTION_PAIRING_REQUEST);
            }
            fi.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            fi.addAction(BluetoothDevice.ACTION_FOUND);
            mContext.registerReceiver(mBondingBroadcastReceiver, fi);
            mBindRegisterState = BindRegisterState.REGISTED;
        }
    }

    /**
     * Protected so subclasses can drop bond events themselves; releaseConnection also calls it on
     * every disconnect or error.
     */
    protected void unRegistBindBroacast() {
        if (mBindRegisterState == BindRegisterState.REGISTED) {
            mContext.unregisterReceiver(mBondingBroadcastReceiver);
            mBindRegisterState = BindRegisterState.UNREGISTED;
        }
    }

    /**
     * Releases the bond receiver, closes the GATT client and sets the state to disconnected.
     */
    private void releaseConnection() {
        // The receiver goes first so no bond intent can reach a closing client, and deviceState
        // ends as STATE_DISCONNECTED, which the disconnect branch of mGattCallback then reports.
        unRegistBindBroacast();
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        deviceState = OMRONBLEDeviceState.STATE_DISCONNECTED;
    }

    /**
     * Bond extras are read for every action and default to -1 when absent, as with ACTION_FOUND.
     * Intents are dropped without a device, without a GATT client, or for another MAC address, and
     * only then dispatched by action.
     */
    private BroadcastReceiver mBondingBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
            int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
            if (device == null) {
                Log.i(TAG,"mBondingBroadcastReceiver device == null");
                return;
            }
            Log.d(TAG, device.getName() + "Bond state changed for: " + device.getAddress() + " new state: " + state
                    + " previous: " + prevState);
            if (mBluetoothGatt == null) {
                Log.i(TAG,"mBondingBroadcastReceiver mBluetoothGatt == null");
                return;
            }

            // Filters by MAC address because the receiver hears these broadcasts for every
            // Bluetooth device on the phone.
            if(!device.getAddress().equals(mBluetoothGatt.getDevice().getAddress())) {
                return;
            }
            final String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                onActionFound(device);
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                onBondStateChanged(state);
            } else if (intent.getAction().equals(ACTION_PAIRING_REQUEST)) {
                onPairingRequest(device);
            }
        }
    };

    /**
     * PINコードが指定されていて未ボンディングの場合、
     * デバイスにPINを設定し、ユーザー入力によるペアリングを取り消す。
     * @param bluetoothDevice
     */
    private void onActionFound(final BluetoothDevice bluetoothDevice) {
        // Acts only with a PIN and only while the device has no bond; the cancel is attempted even
        // if setPin throws, since each call has its own try.
        if (mPinCode != null) {
            // Bluetoothデバイス（血圧計本体）にPinCodeを設定。
            if (bluetoothDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                try {
                    BluetoothReflectMethod.setPin(bluetoothDevice.getClass(), bluetoothDevice, mPinCode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    BluetoothReflectMethod.cancelPairingUserInput(bluetoothDevice.getClass(), bluetoothDevice);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * ボンド状態の変化を処理する。ボンディング完了時にonBondedを呼び出す。
     * @param state
     */
    private void onBondStateChanged(int state) {
        // Only BOND_BONDED leads anywhere; bonding and loss of bond are only logged, with no state
        // change or callback.
        if (state == BluetoothDevice.BOND_BONDING) {
            Log.i(TAG,"BluetoothDevice.BOND_BONDING");
        } else if (state == BluetoothDevice.BOND_BONDED) {
            Log.i(TAG,"BluetoothDevice.BOND_BONDED");
            onBonded();
        } else if (state == BluetoothDevice.BOND_NONE) {
            Log.i(TAG,"BluetoothDevice.BOND_NONE");
        }
    }

    /**
     * Pairingを実行して欲しいときにくる
     * bluetoothDeviceを取得して、pinを入れた場合はペアリングさせる手続きが必要
     * @param bluetoothDevice
     */
    private void onPairingRequest(final BluetoothDevice bluetoothDevice) {
        // Both calls share one try, so if setting the PIN throws, createBond is skipped and the
        // exception is only printed.
        if (mPinCode != null) {
            try {
                BluetoothReflectMethod.setBluetoothPairingPin(bluetoothDevice, mPinCode);
                BluetoothReflectMethod.createBond(bluetoothDevice.getClass(), bluetoothDevice);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
    /**
     * Called from the bond receiver when the bond completes, which can be after connection if the
     * device was not bonded at connect time.
     */
    protected abstract void onBonded();

    /**
     * These hooks receive the GATT events unchanged; the base class adds only battery handling in
     * onCharacteristicRead.
     */
    protected abstract void onMyServicesDiscovered(BluetoothGatt gatt, int status);

    protected abstract void onMyCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    protected abstract void onMyCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    protected abstract void onMyDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    /**
     * A success status with any other newState, such as connecting, is ignored.
     */
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt,
                                            int status, int newState) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothGatt.STATE_CONNECTED) {
                    Log.i(TAG,"onConnectionStateChange BluetoothProfile.STATE_CONNECTED");
                    try {
                        // Blocks the callback thread for one second before the bond check and
                        // service discovery.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // When not bonded nothing more happens here; discovery depends on later
                    // bonding, which the receiver reports through onBonded.
                    if (gatt.getDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
                        Log.i(TAG,"onConnectionStateChange BluetoothDevice.BOND_BONDED");
                        gatt.discoverServices();
                    } else {
                        Log.i(TAG,"not  onConnectionStateChange BluetoothDevice.BOND_BONDED");
                    }
                } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                    // The receiver is released and the GATT client closed before listeners hear
                    // STATE_DISCONNECTED, so bond events after a disconnect are not handled and a
                    // later connect opens a fresh client.
                    releaseConnection();
                    // deviceState was just set to STATE_DISCONNECTED by releaseConnection, so that
                    // value is what the listener receives.
                    if (mOMRONBLEDeviceConnectionCB != null) {
                        mOMRONBLEDeviceConnectionCB.onConnectionStateChange(deviceState);
                    }
                    Log.i(TAG,"onConnectionStateChange BluetoothProfile.STATE_DISCONNECTED");
                }
            } else {
                // Any status other than GATT_SUCCESS is reported as a failure whatever newState
                // is; the receiver is released, the GATT client closed and the state disconnected.
                releaseConnection();
                if (mOMRONBLEDeviceConnectionCB != null) {
                    mOMRONBLEDeviceConnectionCB.onFailure(OMRONBLEErrMsg.IXDADEX_BLE_ERROR_DEVICE_CAN_NOT_CONNECT);
                }
                Log.e(TAG, "onConnectionStateChange error " + status);
            }
        }

        // Forwarded as is; subclasses must check status themselves.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // サービス検出が完了したときに呼び出される。
            onMyServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic
                characteristic, int status) {
            // Only the Battery Level characteristic goes to the battery callback. The value is an
            // unsigned byte at offset 0, so a raw byte 0x5A gives 90. Every read, battery
            // included, is still passed to onMyCharacteristicRead.
            if (mOMRONBLEReadBatteryCB != null && BATTERY_LEVEL_UUID.equals(characteristic.getUuid())) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    mOMRONBLEReadBatteryCB.onBatteryRead(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
                } else {
                    mOMRONBLEReadBatteryCB.onFailure(OMRONBLEErrMsg.IXDADEX_BLE_ERROR_CAN_NOT_READ_BATTERY);
                }
            }
            onMyCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            onMyCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor
                descriptor, int status) {
            onMyDescriptorWrite(gatt, descriptor, status);
        }
    };

    /**
     * Holds the base class name, so subclasses that use it log under OMRONBLEDevice.
     */
    public static final String TAG = OMRONBLEDevice.class.getSimpleName();

    /**
     * The standard Bluetooth Battery Service (0x180F) and Battery Level characteristic (0x2A19),
     * built on the Bluetooth base UUID.
     */
    private static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY_LEVEL_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    /**
     * onBatteryRead gets the raw level byte as 0 to 255; the Bluetooth standard defines it as a
     * percentage from 0 to 100.
     */
    public interface OMRONBLEReadBatteryCB extends OMRONBLECallbackBase {
        public void onBatteryRead(int batteryState);
    }
    /**
     * The callback is stored before any check so an immediate failure also reaches it. A missing
     * client, a missing service or characteristic (for example before service discovery), or
     * readCharacteristic returning false, such as while another GATT operation is pending, all
     * report failure synchronously.
     */
    public void readBatteryLevel(OMRONBLEReadBatteryCB ixdadexBLEGetBatteryCB) {
        mOMRONBLEReadBatteryCB = ixdadexBLEGetBatteryCB;
        BluetoothGattService service = mBluetoothGatt == null ? null : mBluetoothGatt.getService(BATTERY_SERVICE_UUID);
        BluetoothGattCharacteristic level = service == null ? null : service.getCharacteristic(BATTERY_LEVEL_UUID);
        // The value arrives in mGattCallback.onCharacteristicRead.
        if (level == null || !mBluetoothGatt.readCharacteristic(level)) {
            mOMRONBLEReadBatteryCB.onFailure(OMRONBLEErrMsg.IXDADEX_BLE_ERROR_CAN_NOT_READ_BATTERY);
        }
    }
}
