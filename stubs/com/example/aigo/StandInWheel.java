/*
 * Serves one GATT service with the serial characteristic and its notification descriptor, and
 * intercepts the app's connection to the device. On a connect it puts a wrapping callback in front
 * of the app's, so each characteristic write is also answered. 0x9B gets the name in an 0xBB
 * frame, 0x87 and 0x89 at byte 16 get success frames, and a speed-limit frame gets an 0xA4 echo of
 * bytes 4 to 11; other frames get no answer. dropLink and send need an earlier connect, because
 * app is null until then.
 */
package com.example.aigo;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import java.nio.charset.StandardCharsets;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * A stand-in for the electric wheel, which is a device: it plays the wheel's side of the
 * Bluetooth LE link on Robolectric's Bluetooth shadows. It is not the wheel's firmware. It shows
 * up in the app's scan, accepts the app's GATT connection, answers the frames that the app
 * writes from what was written, and sends the readings that its caller gives.
 */
public class StandInWheel {

	/** How long the wheel takes to accept a connection. */
	public static final long CONNECT_DELAY_MS = 100;

	public final BluetoothDevice device;

	private final String name;

	private final BluetoothGattService service;

	private final BluetoothGattCharacteristic characteristic;

	private BluetoothGatt gatt;

	private BluetoothGattCallback app;

	public StandInWheel(String address, String name) {
		this.name = name;
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		service = new BluetoothGattService(BluetoothLeService.UUID_SERVICE,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		characteristic = new BluetoothGattCharacteristic(BluetoothLeService.UUID_CHARACTERISTIC,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		characteristic.addDescriptor(new BluetoothGattDescriptor(BluetoothLeService.UUID_CLIENT_CONFIG,
				BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(characteristic);
		shadowOf(device).setGattConnectionInterceptor(this::accept);
	}

	/** Advertises once to every LE scan that runs now. */
	public void advertise() {
		for (BluetoothAdapter.LeScanCallback scan :
				shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
			scan.onLeScan(device, -60, new byte[0]);
		}
	}

	/** Sends a 0xA9 frame of live readings. */
	public void sendReadings(float volts, float speed, float totalKm, float current, int temperature, int mode) {
		byte[] frame = frame(0xA9);
		put2(frame, 2, volts * 100);
		put2(frame, 4, speed * 100);
		put4(frame, 6, totalKm * 1000);
		put2(frame, 10, current * 100);
		put2(frame, 12, temperature * 100);
		frame[14] = (byte) mode;
		frame[15] = (byte) 0xE0;
		send(frame);
	}

	/** Sends a 0xB9 frame of this trip's readings. */
	public void sendTrip(float tripKm, int seconds, float topSpeed) {
		byte[] frame = frame(0xB9);
		put4(frame, 2, tripKm * 1000);
		put2(frame, 6, seconds);
		put2(frame, 8, topSpeed * 100);
		send(frame);
	}

	/** Drops the link, as a wheel that is switched off or out of range does. */
	public void dropLink() {
		app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
	}

	/** Notifies the app of a frame on the serial characteristic. */
	public void send(byte[] frame) {
		characteristic.setValue(frame);
		app.onCharacteristicChanged(gatt, characteristic);
	}

	/** A frame with its header, command byte and tail; the rest is zero. */
	public static byte[] frame(int command) {
		byte[] frame = new byte[20];
		frame[0] = (byte) 0xAA;
		frame[1] = (byte) 0x55;
		frame[16] = (byte) command;
		frame[17] = 0x14;
		frame[18] = 0x5A;
		frame[19] = 0x5A;
		return frame;
	}

	private void accept(BluetoothGatt newGatt) {
		gatt = newGatt;
		final ShadowBluetoothGatt shadow = shadowOf(gatt);
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(characteristic);
		app = shadow.getGattCallback();
		// Stands between the link and the app, so that the wheel sees each frame that it is sent.
		shadow.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				app.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				app.onServicesDiscovered(g, status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
				app.onDescriptorWrite(g, descriptor, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				app.onCharacteristicWrite(g, c, status);
				answer(shadow.getLatestWrittenBytes());
			}
		});
		new Handler(Looper.getMainLooper()).postDelayed(gatt::connect, CONNECT_DELAY_MS);
	}

	private void answer(byte[] written) {
		int command = written[16] & 0xFF;
		byte[] frame;
		if (command == 0x9B) {
			frame = frame(0xBB);
			byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
			for (int i = 0; i < 14; i++) {
				frame[2 + i] = i < nameBytes.length ? nameBytes[i] : (byte) ' ';
			}
		} else if (command == 0x87) {
			frame = frame(0xA2);
			frame[2] = 0x01;
			frame[4] = written[2];
		} else if (command == 0x89) {
			frame = frame(0xA6);
			frame[3] = 0x01;
		} else if ((written[2] & 0xFF) == 0x87 && written[3] == 0x14) {
			frame = frame(0xA4);
			frame[3] = 0x01;
			System.arraycopy(written, 4, frame, 4, 8);
		} else {
			return;
		}
		send(frame);
	}

	/** Low byte first, as MainActivity.byteArrayInt2 reads it. */
	private static void put2(byte[] frame, int at, float value) {
		int v = Math.round(value);
		frame[at] = (byte) v;
		frame[at + 1] = (byte) (v >> 8);
	}

	/** In the byte order that MainActivity.byteArrayInt4 reads: bytes 2, 3, 0, 1 from the lowest. */
	private static void put4(byte[] frame, int at, float value) {
		int v = Math.round(value);
		frame[at + 2] = (byte) v;
		frame[at + 3] = (byte) (v >> 8);
		frame[at] = (byte) (v >> 16);
		frame[at + 1] = (byte) (v >> 24);
	}
}
