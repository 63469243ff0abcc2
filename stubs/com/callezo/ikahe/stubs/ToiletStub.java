/*
 * Commands reach handle from one of two transports, and every answer it returns goes back out
 * through send. After attachClassic, a daemon thread skips bytes until a 0x3a head, then reads the
 * length byte and the rest of the frame from the socket's output sink. After attachBle, the GATT
 * callback is replaced by one that forwards connection and discovery events to the app's own
 * callback and answers each write from the shadow's latest written bytes. send takes the BLE path
 * whenever attachBle has run. handle and send are synchronized, every incoming frame, good or bad,
 * is kept in received, and tests can set or read the public state fields directly.
 */
package com.callezo.ikahe.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;

import com.callezo.ikahe.util.BluetoothLeService;
import com.callezo.ikahe.util.ByteUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the smart toilet seat, a device that can't be had here. It reads the app's command
 * frames (0x3a, length, ..., two checksum bytes from ByteUtil.SixteenCheck), keeps the state the
 * commands set and answers with 0x3b frames: the status frame for the status query, the version
 * and MAC answers, the activation answer, and an error frame for a frame with a wrong checksum.
 * It plugs into Robolectric's Bluetooth shadows: the socket's pipes (classic) or the GATT callback
 * (BLE).
 */
public class ToiletStub {

	// status values, in the order of the status frame: water, seat and air temperature, water
	// pressure, tube position, energy saving, lid closing minutes, business model days
	public int waterTemp = 3, seatTemp = 2, airTemp = 4, pressure = 2, tube = 3;
	public int energySaving, lidMinutes, businessDays;
	public boolean nightLamp, reciprocating, hotCold, massage, nozzleCleaning;
	public boolean kickingLamp, digitalDisplay, offWater, footSwitch, anion;
	public int running; // the last control command
	public boolean activated;
	public String version = "V1.05";
	public byte[] mac = { 0x00, 0x1a, 0x7d, (byte) 0xda, 0x71, 0x13 };
	public final List<byte[]> received = Collections.synchronizedList(new ArrayList<byte[]>());

	private OutputStream classicOut;
	private BluetoothGatt gatt;
	private BluetoothGattCallback appCallback;
	private BluetoothGattCharacteristic characteristic;

	/** Serves the app over the classic socket that BluetoothService connects. */
	public void attachClassic(BluetoothSocket socket) {
		classicOut = shadowOf(socket).getInputStreamFeeder();
		final DataInputStream in = new DataInputStream(shadowOf(socket).getOutputStreamSink());
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						byte head = in.readByte();
						if (head != 0x3a) {
							continue;
						}
						byte[] frame = new byte[in.readUnsignedByte()];
						frame[0] = head;
						frame[1] = (byte) frame.length;
						in.readFully(frame, 2, frame.length - 2);
						for (byte[] answer : handle(frame)) {
							send(answer);
						}
					}
				} catch (IOException e) {
					// the app closed the connection
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/** Serves the app over BLE: offers the serial service and answers each characteristic write. */
	public void attachBle(BluetoothGatt bluetoothGatt) {
		gatt = bluetoothGatt;
		appCallback = shadowOf(gatt).getGattCallback();
		BluetoothGattService service = new BluetoothGattService(BluetoothLeService.SERIAL_SERVICE,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		characteristic = new BluetoothGattCharacteristic(BluetoothLeService.SERIAL_CHARACTERISTIC,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		service.addCharacteristic(characteristic);
		shadowOf(gatt).addDiscoverableService(service);
		shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				appCallback.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				appCallback.onServicesDiscovered(g, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				for (byte[] answer : handle(shadowOf(gatt).getLatestWrittenBytes())) {
					send(answer);
				}
			}
		});
	}

	/** Sends one frame from the toilet to the app. */
	public synchronized void send(byte[] frame) {
		if (gatt != null) {
			characteristic.setValue(frame);
			appCallback.onCharacteristicChanged(gatt, characteristic);
			return;
		}
		try {
			classicOut.write(frame);
			classicOut.flush();
		} catch (IOException e) {
			// the app is no longer reading
		}
	}

	/** Raises alarms the way the toilet reports them: a start frame, one frame a fault, an end frame. */
	public void alarm(int... codes) {
		send(alarmFrame(0xA0, 0));
		for (int code : codes) {
			send(alarmFrame(0xA1, code));
		}
		send(alarmFrame(0xA2, 0));
	}

	private static byte[] alarmFrame(int kind, int code) {
		return frame(0x05, 0x00, kind, code);
	}

	/** A frame to the app: 0x3b, its length, the body, then the two checksum bytes. */
	private static byte[] frame(int... body) {
		byte[] b = new byte[body.length + 4];
		b[0] = 0x3b;
		b[1] = (byte) b.length;
		for (int i = 0; i < body.length; i++) {
			b[i + 2] = (byte) body[i];
		}
		return ByteUtil.SixteenCheck(b);
	}

	/** A query answer: type 0x03, the query's command byte, then the data. */
	private static byte[] answer(int cmd, byte[] data) {
		int[] body = new int[data.length + 2];
		body[0] = 0x03;
		body[1] = cmd;
		for (int i = 0; i < data.length; i++) {
			body[i + 2] = data[i];
		}
		return frame(body);
	}

	/** Reads one command frame, applies it and returns the answers. */
	public synchronized List<byte[]> handle(byte[] f) {
		received.add(f.clone());
		List<byte[]> answers = new ArrayList<byte[]>();
		byte[] check = ByteUtil.SixteenCheck(f.clone());
		if (f.length < 6 || !Arrays.equals(check, f)) {
			answers.add(frame(f[2], f[3], 0x02, 0x00));
			return answers;
		}
		int type = f[2], cmd = f[3] & 0xFF;
		if (type == 0x03 && cmd == 0x01) {
			answers.add(frame(0x04, waterTemp, seatTemp, airTemp, pressure, tube,
					energySaving, lidMinutes, businessDays,
					bits(nightLamp, reciprocating, hotCold, massage, nozzleCleaning, false, false, false),
					bits(kickingLamp, digitalDisplay, false, offWater, false, footSwitch, false, anion), 0));
		} else if (type == 0x03 && cmd == 0x02) {
			answers.add(answer(0x02, version.getBytes()));
		} else if (type == 0x03 && cmd == 0x03) {
			answers.add(answer(0x03, mac));
		} else if (type == 0x02) {
			setting(cmd, f);
			if (cmd == 0xB1) {
				answers.add(frame(0x02, 0xB1, 0x01));
			}
		} else if (type == 0x01) {
			running = cmd;
			if (f.length == 14) {
				waterTemp = f[5];
				seatTemp = f[6];
				pressure = f[7];
				tube = f[8];
				massage = f[9] == 1;
				hotCold = f[10] == 1;
				reciprocating = f[11] == 1;
			} else if (f.length == 8) {
				airTemp = f[5];
			}
		}
		return answers;
	}

	private void setting(int cmd, byte[] f) {
		switch (cmd) {
		case 0xA2:
			airTemp = f[4];
			waterTemp = f[5];
			seatTemp = f[6];
			break;
		case 0xA3:
			nightLamp = f[4] == 1;
			digitalDisplay = f[5] == 1;
			kickingLamp = f[6] == 1;
			break;
		case 0xA4:
			energySaving = f[4];
			break;
		case 0x05:
			nozzleCleaning = f[4] == 1;
			break;
		case 0xA5:
			anion = f[4] == 1;
			break;
		case 0xA6:
			businessDays = f[4];
			break;
		case 0xA7:
			footSwitch = f[4] == 1;
			break;
		case 0xA8:
			lidMinutes = f[4];
			break;
		case 0xA9:
			offWater = f[4] == 1;
			break;
		case 0xB1:
			activated = f[4] == 1;
			break;
		}
	}

	private static int bits(boolean... flags) {
		int b = 0;
		for (boolean flag : flags) {
			b = (b << 1) | (flag ? 1 : 0);
		}
		return b;
	}
}
