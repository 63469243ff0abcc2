/*
 * Bound service that owns one BluetoothGatt connection to a BLE serial module and reports
 * everything through broadcasts: connection changes, finished service discovery, and each notified
 * value as a byte array in EXTRA_DATA. Callers bind, call initialize(), then connect(address);
 * after ACTION_GATT_SERVICES_DISCOVERED they enable notifications and may write. Reads and writes
 * all go through the one characteristic under SERIAL_SERVICE, looked up afresh from the current
 * gatt each time.
 */
package com.callezo.ikahe.util;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.UUID;

/**
 * @ClassName: BluetoothLeService
 * @Description: 低功耗蓝牙(BLE)串口透传服务，以广播通知连接状态和收到的数据
 *
 */
public class BluetoothLeService extends Service {

	public static final String ACTION_GATT_CONNECTED = "com.callezo.ikahe.util.ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_DISCONNECTED = "com.callezo.ikahe.util.ACTION_GATT_DISCONNECTED";
	public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.callezo.ikahe.util.ACTION_GATT_SERVICES_DISCOVERED";
	public static final String ACTION_DATA_AVAILABLE = "com.callezo.ikahe.util.ACTION_DATA_AVAILABLE";
	public static final String EXTRA_DATA = "com.callezo.ikahe.util.EXTRA_DATA";

	// 串口透传服务及其读写特征值
	public static final UUID SERIAL_SERVICE = UUID
			.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	public static final UUID SERIAL_CHARACTERISTIC = UUID
			.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	/**
	 * This is the standard Client Characteristic Configuration descriptor; the peer sends
	 * notifications only once it has been written.
	 */
	private static final UUID CLIENT_CONFIG = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public static final int STATE_DISCONNECTED = 0;
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_CONNECTED = 2;

	/**
	 * connect() sets this to CONNECTING; only the GATT callback sets it to CONNECTED or
	 * DISCONNECTED.
	 */
	public int mConnectionState = STATE_DISCONNECTED;

	private BluetoothAdapter mBluetoothAdapter;
	private String mBluetoothDeviceAddress;
	private BluetoothGatt mBluetoothGatt;
	private final IBinder mBinder = new LocalBinder();

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			// Other states, such as connecting or disconnecting, are ignored, so only final states
			// are broadcast.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				mConnectionState = STATE_CONNECTED;
				sendBroadcast(new Intent(ACTION_GATT_CONNECTED));
				// Discovery starts on every connect; getSerialCharacteristic returns null until it
				// has finished.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				mConnectionState = STATE_DISCONNECTED;
				sendBroadcast(new Intent(ACTION_GATT_DISCONNECTED));
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				sendBroadcast(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
			}
		}

		// Each notification is forwarded as it arrives with no reassembly, so a frame split over
		// several notifications arrives as several broadcasts.
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			Intent intent = new Intent(ACTION_DATA_AVAILABLE);
			intent.putExtra(EXTRA_DATA, characteristic.getValue());
			sendBroadcast(intent);
		}
	};

	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Closing on unbind releases the gatt; a later connect() then builds a new one.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		close();
		return super.onUnbind(intent);
	}

	public boolean initialize() {
		BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (manager == null) {
			return false;
		}
		mBluetoothAdapter = manager.getAdapter();
		// Returns false when the system has no Bluetooth adapter; connect() refuses to work until
		// this has returned true.
		return mBluetoothAdapter != null;
	}

	public boolean connect(String address) {
		if (mBluetoothAdapter == null || address == null) {
			return false;
		}
		// The same address with a live gatt is reconnected through gatt.connect(), for example
		// after disconnect(), without creating a new object.
		if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
			if (mBluetoothGatt.connect()) {
				mConnectionState = STATE_CONNECTING;
				return true;
			}
			return false;
		}
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		// With autoConnect false this is a direct, one-off attempt. The outcome arrives later in
		// onConnectionStateChange, so returning true means only that the attempt has started.
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		mBluetoothDeviceAddress = address;
		mConnectionState = STATE_CONNECTING;
		return true;
	}

	/**
	 * Keeps the gatt and the address so that connect() with the same address can reuse them;
	 * close() is what releases the gatt.
	 */
	public void disconnect() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
		}
	}

	private void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}

	private BluetoothGattCharacteristic getSerialCharacteristic() {
		if (mBluetoothGatt == null) {
			return null;
		}
		BluetoothGattService service = mBluetoothGatt.getService(SERIAL_SERVICE);
		return service == null ? null : service
				.getCharacteristic(SERIAL_CHARACTERISTIC);
	}

	/**
	 * Both steps are needed: the local flag routes notifications to onCharacteristicChanged, and
	 * the descriptor write tells the peer to send them. Nothing happens before discovery has found
	 * the characteristic.
	 */
	public void setCharacteristicNotification(boolean enabled) {
		BluetoothGattCharacteristic characteristic = getSerialCharacteristic();
		if (characteristic == null) {
			return;
		}
		mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		BluetoothGattDescriptor descriptor = characteristic
				.getDescriptor(CLIENT_CONFIG);
		if (descriptor != null) {
			descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
					: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			mBluetoothGatt.writeDescriptor(descriptor);
		}
	}

	/**
	 * Returns before sending when there is no gatt or discovery has not found the characteristic,
	 * so the value is dropped without notice.
	 */
	public void writeCharacteristic(byte[] value) {
		BluetoothGattCharacteristic characteristic = getSerialCharacteristic();
		if (characteristic == null) {
			return;
		}
		characteristic.setValue(value);
		mBluetoothGatt.writeCharacteristic(characteristic);
	}
}
