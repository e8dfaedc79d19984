/*
 * Robolectric tests that fix how OMRONBLEDevice drives its subclass hooks and its callbacks. Each
 * test builds a shadow device and a recording subclass, then fakes GATT connections, pairing and
 * bond broadcasts, or direct GATT callbacks. It then compares the ordered entries in
 * Monitor.events and Heard.heard. connectBonded opens a GATT offering a readable battery level on
 * a bonded device, and broadcast delivers an intent and runs the main looper so receivers fire
 * before any assertion.
 */
package com.ixdadex.ble.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Looper;

import com.ixdadex.ble.common.OMRONBLEErrMsg;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class OMRONBLEDeviceTest {
    /**
     * The same address creates the shadow device and is passed to notifyConnection and
     * notifyDisconnection, so those faked GATT events are matched to this device.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * Battery Service and Battery Level in the standard 16-bit Bluetooth base UUID form.
     */
    private static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    /** Records what reaches the abstract methods. */
    static class Monitor extends OMRONBLEDevice {
        /**
         * Entries carry the GATT status, so a successful discovery is recorded as "services 0"
         * because GATT_SUCCESS is 0.
         */
        final List<String> events = new ArrayList<>();

        Monitor(BluetoothDevice device, Application context) {
            super(device, context);
        }

        @Override protected void onConnected() { events.add("connected"); }
        @Override protected void onBonded() { events.add("bonded"); }
        @Override protected void onMyServicesDiscovered(BluetoothGatt gatt, int status) { events.add("services " + status); }
        @Override protected void onMyCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) { events.add("read " + status); }
        @Override protected void onMyCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) { events.add("changed"); }
        @Override protected void onMyDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) { events.add("descriptor " + status); }
    }

    /** Records what reaches the callbacks. */
    static class Heard implements OMRONBLEDevice.OMRONBLEDeviceConnectionCB, OMRONBLEDevice.OMRONBLEReadBatteryCB {
        /**
         * States, battery percentages and error enums share one list, so a single equality check
         * proves their order across both callback interfaces.
         */
        final List<Object> heard = new ArrayList<>();

        @Override public void onConnectionStateChange(OMRONBLEDeviceState state) { heard.add(state); }
        @Override public void onBatteryRead(int batteryState) { heard.add(batteryState); }
        @Override public void onFailure(OMRONBLEErrMsg errMsg) { heard.add(errMsg); }
    }

    private Application context;
    private BluetoothDevice device;
    private Monitor monitor;
    /**
     * JUnit builds a new test instance per test method, so each test starts with an empty list.
     */
    private final Heard heard = new Heard();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The permission is granted before the Monitor is built and connected.
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        device = ShadowBluetoothDevice.newInstance(ADDRESS);
        monitor = new Monitor(device, context);
    }

    private ShadowBluetoothGatt gatt() {
        // Takes the first GATT that the shadow device opened, so it is only usable after connect.
        // Before that, get(0) on the empty list throws IndexOutOfBoundsException.
        return shadowOf(shadowOf(device).getBluetoothGatts().get(0));
    }

    /**
     * Callers pass -1 as bondState when the action does not use that extra.
     */
    private void broadcast(String action, BluetoothDevice target, int bondState) {
        context.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, target)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, bondState));
        // Running the main looper delivers the queued broadcast, so the receivers have fired
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private BluetoothGattCharacteristic batteryLevel() {
        BluetoothGattService service = new BluetoothGattService(BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(BATTERY_LEVEL,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        // The test later reaches the service through level.getService(), so the characteristic
        // must be added here.
        service.addCharacteristic(level);
        return level;
    }

    /** Connects the bonded monitor, whose GATT offers the battery service. */
    private BluetoothGattCharacteristic connectBonded() {
        // The bond state is set before connect, because the tests expect a bonded device to
        // discover services on connection while an unbonded one waits.
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        BluetoothGattCharacteristic level = batteryLevel();
        monitor.connect(heard);
        // The service is registered before notifyConnection, so the discovery that follows the
        // connection finds it.
        gatt().addDiscoverableService(level.getService());
        gatt().notifyConnection(ADDRESS);
        return level;
    }

    @Test
    public void connectReportsConnectingAndDiscoversServicesOfBondedDevice() {
        connectBonded();
        assertEquals(Arrays.asList(OMRONBLEDeviceState.STATE_CONNECTING), heard.heard);
        // No "connected" entry appears, so a GATT connection alone is expected not to reach
        // onConnected.
        assertEquals(Arrays.asList("services " + BluetoothGatt.GATT_SUCCESS), monitor.events);
    }

    @Test
    public void deviceStateIsConnectingAfterConnect() {
        monitor.connect(heard);
        // deviceState is read directly because the test shares the device package.
        assertEquals(OMRONBLEDeviceState.STATE_CONNECTING, monitor.deviceState);
    }

    @Test
    public void unbondedDeviceWaitsForBondBeforeDiscovery() {
        monitor.connect(heard);
        gatt().addDiscoverableService(batteryLevel().getService());
        gatt().notifyConnection(ADDRESS);
        // Without a bond, the connection produces no subclass event at all, not even a discovery.
        assertEquals(Arrays.asList(), monitor.events);
    }

    @Test
    public void pairingRequestSetsPinAndCreatesBond() {
        // This makes the shadow's createBond succeed, which is what turns the bond state into
        // BOND_BONDED below.
        shadowOf(device).setCreatedBond(true);
        monitor.connect(heard, "123456");
        broadcast(BluetoothDevice.ACTION_PAIRING_REQUEST, device, -1);
        assertArrayEquals("123456".getBytes(), shadowOf(device).getPin());
        assertEquals(BluetoothDevice.BOND_BONDED, device.getBondState());
    }

    @Test
    public void connectWithoutPinClearsEarlierPin() {
        shadowOf(device).setCreatedBond(true);
        monitor.connect(heard, "123456");
        monitor.connect(heard);
        broadcast(BluetoothDevice.ACTION_PAIRING_REQUEST, device, -1);
        assertNull(shadowOf(device).getPin());
        assertEquals(BluetoothDevice.BOND_NONE, device.getBondState());
    }

    @Test
    public void deviceFoundSetsPinOnUnbondedDevice() {
        // Only the PIN is checked here, so no setCreatedBond call is needed.
        monitor.connect(heard, "123456");
        broadcast(BluetoothDevice.ACTION_FOUND, device, -1);
        assertArrayEquals("123456".getBytes(), shadowOf(device).getPin());
    }

    @Test
    public void bondedBroadcastReachesOnBondedOnlyForThisDevice() {
        // A bond broadcast for a different address must be ignored. Only the matching device adds
        // "bonded".
        monitor.connect(heard);
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB"),
                BluetoothDevice.BOND_BONDED);
        assertEquals(Arrays.asList(), monitor.events);
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, device, BluetoothDevice.BOND_BONDED);
        assertEquals(Arrays.asList("bonded"), monitor.events);
    }

    @Test
    public void failedGattStatusReachesOnFailure() {
        monitor.connect(heard);
        // The failed status is expected to produce CONNECTING then the connect error, a closed
        // GATT, no registered receivers and a DISCONNECTED state.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_FAILURE, BluetoothGatt.STATE_DISCONNECTED);
        assertEquals(Arrays.asList(OMRONBLEDeviceState.STATE_CONNECTING,
                OMRONBLEErrMsg.IXDADEX_BLE_ERROR_DEVICE_CAN_NOT_CONNECT), heard.heard);
        assertTrue(gatt().isClosed());
        assertTrue(shadowOf(context).getRegisteredReceivers().isEmpty());
        assertEquals(OMRONBLEDeviceState.STATE_DISCONNECTED, monitor.deviceState);
    }

    @Test
    public void removedCallbackHearsNothing() {
        monitor.connect(heard);
        // CONNECTING was reported before removal. None of the three later events may add anything
        // after it.
        monitor.removeOMRONBLEDeviceConnectionCB();
        gatt().notifyConnection(ADDRESS);
        gatt().notifyDisconnection(ADDRESS);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_FAILURE, BluetoothGatt.STATE_DISCONNECTED);
        assertEquals(Arrays.asList(OMRONBLEDeviceState.STATE_CONNECTING), heard.heard);
    }

    @Test
    public void disconnectClosesConnectionAndReleasesBondReceiver() {
        connectBonded();
        // Disconnecting is expected to report DISCONNECTING then DISCONNECTED, close the GATT and
        // unregister the bond receiver.
        monitor.disconnect(heard);
        assertEquals(Arrays.asList(OMRONBLEDeviceState.STATE_CONNECTING, OMRONBLEDeviceState.STATE_DISCONNECTING,
                OMRONBLEDeviceState.STATE_DISCONNECTED), heard.heard);
        assertEquals(false, gatt().isConnected());
        assertTrue(gatt().isClosed());
        assertTrue(shadowOf(context).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void disconnectWithoutConnectionReportsDisconnected() {
        // No GATT exists here, yet both states are still reported in order.
        monitor.disconnect(heard);
        assertEquals(Arrays.asList(OMRONBLEDeviceState.STATE_DISCONNECTING, OMRONBLEDeviceState.STATE_DISCONNECTED),
                heard.heard);
    }

    @Test
    public void gattEventsReachSubclass() {
        BluetoothGattCharacteristic level = connectBonded();
        // The value is set before the read, so the shadow read returns it.
        level.setValue(new byte[] {0x57});
        BluetoothGattDescriptor descriptor = new BluetoothGattDescriptor(UUID.randomUUID(), BluetoothGattDescriptor.PERMISSION_WRITE);
        level.addDescriptor(descriptor);
        BluetoothGatt bluetoothGatt = shadowOf(device).getBluetoothGatts().get(0);
        bluetoothGatt.readCharacteristic(level);
        // The changed callback is invoked directly with its own value array. Only the order of the
        // hooks is checked, not the bytes.
        gatt().getGattCallback().onCharacteristicChanged(bluetoothGatt, level, new byte[] {0x56});
        bluetoothGatt.writeDescriptor(descriptor);
        // The four hooks are expected in call order, each read or write carrying status 0.
        assertEquals(Arrays.asList("services 0", "read 0", "changed", "descriptor 0"), monitor.events);
    }

    @Test
    public void readBatteryLevelHandsPercentageToCallback() {
        // 0x57 is 87 decimal, and the test expects the raw byte to be handed over as the
        // percentage.
        connectBonded().setValue(new byte[] {0x57});
        monitor.readBatteryLevel(heard);
        assertEquals(87, heard.heard.get(heard.heard.size() - 1));
    }

    @Test
    public void readBatteryLevelFailures() {
        // Reading before any connect is expected to fail at once with the battery error.
        monitor.readBatteryLevel(heard);
        assertEquals(Arrays.asList(OMRONBLEErrMsg.IXDADEX_BLE_ERROR_CAN_NOT_READ_BATTERY), heard.heard);
        BluetoothGattCharacteristic level = connectBonded();
        level.setValue(new byte[] {0x57});
        // The list is cleared so that only the failed read's outcome is compared.
        heard.heard.clear();
        // A read status of GATT_FAILURE must map to the same battery error, even though the
        // characteristic holds a value.
        gatt().getGattCallback().onCharacteristicRead(shadowOf(device).getBluetoothGatts().get(0), level,
                BluetoothGatt.GATT_FAILURE);
        assertEquals(Arrays.asList(OMRONBLEErrMsg.IXDADEX_BLE_ERROR_CAN_NOT_READ_BATTERY), heard.heard);
    }
}
