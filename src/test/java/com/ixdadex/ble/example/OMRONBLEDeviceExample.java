package com.ixdadex.ble.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ixdadex.ble.common.OMRONBLEErrMsg;
import com.ixdadex.ble.device.OMRONBLEDevice;
import com.ixdadex.ble.device.OMRONBLEDeviceState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.UUID;

/**
 * The library's one short example, no test: it asserts nothing. The app's part is a small subclass and
 * its calls; Robolectric's Bluetooth shadows play the phone and the OMRON monitor.
 * Run: mvn -q test -Dtest=OMRONBLEDeviceExample
 */
@RunWith(RobolectricTestRunner.class)
public class OMRONBLEDeviceExample {

    /** The app's monitor: starts service discovery once bonded and prints what reaches it. */
    static class Monitor extends OMRONBLEDevice {
        Monitor(BluetoothDevice device, Context context) {
            super(device, context);
        }

        @Override protected void onConnected() { System.out.println("connected"); }
        @Override protected void onBonded() {
            System.out.println("bonded: " + mBluetoothDevice.getAddress());
            mBluetoothGatt.discoverServices();
        }
        @Override protected void onMyServicesDiscovered(BluetoothGatt gatt, int status) {
            System.out.println("services discovered: " + gatt.getServices().size() + ", status " + status);
        }
        @Override protected void onMyCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            System.out.println("characteristic read: " + c.getUuid());
        }
        @Override protected void onMyCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
            System.out.println("characteristic changed: " + c.getUuid());
        }
        @Override protected void onMyDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
            System.out.println("descriptor written: " + d.getUuid());
        }
    }

    /** The app's callbacks: print what they hear. */
    static class Printer implements OMRONBLEDevice.OMRONBLEDeviceConnectionCB, OMRONBLEDevice.OMRONBLEReadBatteryCB {
        @Override public void onConnectionStateChange(OMRONBLEDeviceState state) { System.out.println("state: " + state); }
        @Override public void onBatteryRead(int batteryState) { System.out.println("battery: " + batteryState + "%"); }
        @Override public void onFailure(OMRONBLEErrMsg errMsg) { System.out.println("failure: " + errMsg); }
    }

    @Test
    public void run() {
        // The host's part: the phone lets the app connect, and the monitor has a Battery Service at 87%.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        BluetoothGattService battery = new BluetoothGattService(
                UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        level.setValue(new byte[] {87});
        battery.addCharacteristic(level);

        // The app's part: connect with the monitor's PIN.
        Monitor monitor = new Monitor(device, app);
        Printer printer = new Printer();
        monitor.connect(printer, "123456");

        // The host's part: the GATT connects, the phone asks for pairing, the monitor accepts the bond.
        ShadowBluetoothGatt gatt = shadowOf(shadowOf(device).getBluetoothGatts().get(0));
        gatt.addDiscoverableService(battery);
        gatt.notifyConnection(device.getAddress());
        shadowOf(device).setCreatedBond(true);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, device.getBondState()));
        shadowOf(Looper.getMainLooper()).idle();

        // The app's part: read the battery level, then disconnect.
        monitor.readBatteryLevel(printer);
        monitor.disconnect(printer);
    }
}
