/*
 * Wraps one Bluetooth LE adapter and at most one GATT link to the wheel. A bound client must call
 * initialize first, because scanLeDevice and connect use the adapter it sets. The scan fills
 * mLeDevices on the main thread. connect opens a link, and the GATT callback then discovers
 * services and switches on notifications; only after that descriptor write is mCharacteristic set.
 * mCharacteristic works as the readiness flag: writes are dropped while it is null, and both
 * connect and any disconnect reset it.
 */
package com.example.aigo;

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
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Talks to the wheel over Bluetooth LE. Frames go both ways on one serial characteristic: the app
 * writes its commands to it, and the wheel's notifications on it are broadcast as
 * "bluetooth_data". The link's state is broadcast as "bluetooth_connection_state".
 */
public class BluetoothLeService extends Service {

	private String TAG = BluetoothLeService.class.getName();

	/** The wheel's serial service. */
	public static final UUID UUID_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");

	/** The characteristic of that service that carries the 20-byte frames. */
	public static final UUID UUID_CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

	/** The standard descriptor that turns notifications on. */
	public static final UUID UUID_CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private final IBinder mBinder = new LocalBinder();

	/**
	 * Scan results are posted here so that mLeDevices is changed, and the listener run, only on
	 * the main thread; the LE scan callback may arrive on another thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Null until initialize finds an adapter; scanLeDevice and connect use it without a null
	 * check.
	 */
	private BluetoothAdapter mBluetoothAdapter;

	private BluetoothGatt mBluetoothGatt;

	/**
	 * Non-null only from a successful notification-descriptor write until the next disconnect or
	 * connect.
	 */
	private BluetoothGattCharacteristic mCharacteristic;

	/** The devices that the scan found, in the order found. */
	private final List<BluetoothDevice> mLeDevices = new ArrayList<BluetoothDevice>();

	private Runnable mOnDeviceFound;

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
	 * @return false when the phone has no Bluetooth adapter.
	 */
	public boolean initialize() {
		// If getSystemService gives no manager, an adapter set by an earlier call is kept and true
		// is still returned.
		BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (manager != null) {
			mBluetoothAdapter = manager.getAdapter();
		}
		return mBluetoothAdapter != null;
	}

	public void scanLeDevice(boolean enable) {
		if (enable) {
			// stopLeScan must get this same callback object to stop the scan. A new scan does not
			// clear mLeDevices, so devices from earlier scans stay listed.
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

	public List<BluetoothDevice> getLeDevices() {
		// The live list is returned, not a copy; it changes on the main thread, so read it there.
		return mLeDevices;
	}

	/**
	 * The listener runs on the main thread each time the scan adds a device; null removes it.
	 */
	public void setOnDeviceFoundListener(Runnable listener) {
		mOnDeviceFound = listener;
	}

	public void connect(String address) {
		// Closing the old link first keeps a single GATT. Clearing mCharacteristic drops writes
		// until the new link has notifications on. autoConnect false makes one direct connection
		// attempt.
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
		}
		mCharacteristic = null;
		// getRemoteDevice throws IllegalArgumentException for a malformed address.
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
	}

	public void disconnect() {
		if (mBluetoothGatt != null) {
			// The GATT stays open. The state callback then clears mCharacteristic and broadcasts
			// false. Before any connect this does nothing.
			mBluetoothGatt.disconnect();
		}
	}

	public void writeBluetoothGattCharacteristic(byte[] data) {
		if (mCharacteristic == null) {
			Log.w(TAG, "not connected, frame dropped");
			return;
		}
		mCharacteristic.setValue(data);
		// The data is sent with the characteristic's existing write type; the boolean result of
		// writeCharacteristic is not read.
		mBluetoothGatt.writeCharacteristic(mCharacteristic);
	}

	private void broadcastUpdate(Intent intent) {
		// MainActivity's receiver is not exported, so the broadcast names this app.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	private void broadcastConnectionState(boolean connected) {
		Intent intent = new Intent("bluetooth_connection_state");
		intent.putExtra("bluetooth_connection_state", connected);
		broadcastUpdate(intent);
	}

	private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					// BluetoothDevice equality compares addresses. A wheel that advertises
					// repeatedly is therefore listed once, and the listener runs only for a new
					// address.
					if (!mLeDevices.contains(device)) {
						mLeDevices.add(device);
						if (mOnDeviceFound != null) {
							mOnDeviceFound.run();
						}
					}
				}
			});
		}
	};

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// status is ignored. Any disconnect clears the characteristic and broadcasts false. A
			// connect only starts discovery, and the true broadcast waits for onDescriptorWrite.
			// Other states such as connecting are ignored.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				mCharacteristic = null;
				broadcastConnectionState(false);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// Each lookup is null-guarded, so a missing service, characteristic or descriptor all
			// reach the same disconnect below. That disconnect then produces the false broadcast.
			BluetoothGattService service = gatt.getService(UUID_SERVICE);
			BluetoothGattCharacteristic characteristic =
					service == null ? null : service.getCharacteristic(UUID_CHARACTERISTIC);
			BluetoothGattDescriptor descriptor =
					characteristic == null ? null : characteristic.getDescriptor(UUID_CLIENT_CONFIG);
			if (status != BluetoothGatt.GATT_SUCCESS || descriptor == null) {
				Log.e(TAG, "the device has no serial characteristic");
				gatt.disconnect();
				return;
			}
			// Both steps are needed. setCharacteristicNotification only routes notifications
			// locally, while writing ENABLE_NOTIFICATION_VALUE to the 0x2902 descriptor asks the
			// wheel to send them.
			gatt.setCharacteristicNotification(characteristic, true);
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			gatt.writeDescriptor(descriptor);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// The link counts as up only once notifications are on.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// This is the serial characteristic, because its descriptor is the only one this
				// class writes.
				mCharacteristic = descriptor.getCharacteristic();
				broadcastConnectionState(true);
			} else {
				gatt.disconnect();
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Each notification becomes one broadcast of the raw bytes; no framing or checking
			// happens here.
			Intent intent = new Intent("bluetooth_data");
			intent.putExtra("data", characteristic.getValue());
			broadcastUpdate(intent);
		}
	};
}
