/*
 * Manages one classic RFCOMM link at a time through two threads: ConnectThread blocks on
 * socket.connect() and hands the socket to connected(), which starts ConnectedThread to read
 * frames. Every state change, device name, written buffer, finished frame and error toast is
 * posted to the Handler, so the UI never touches the socket. Fields are guarded by the service's
 * monitor, and each thread checks that it is still the current one before reporting, so an attempt
 * that has been replaced stays silent.
 */
package com.callezo.ikahe.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * @ClassName: BluetoothService
 * @Description: 经典蓝牙串口(SPP)连接，向Handler报告状态和收到的完整数据帧
 *
 */
public class BluetoothService {

	// 串口服务UUID
	private static final UUID SPP_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	private final BluetoothAdapter mAdapter;
	private final Handler mHandler;
	private int mState;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;

	public BluetoothService(Context context, Handler handler) {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mHandler = handler;
		mState = STATE_NONE;
	}

	/**
	 * Each change is also posted as MESSAGE_STATE_CHANGE, with the new state in arg1.
	 */
	private synchronized void setState(int state) {
		mState = state;
		mHandler.obtainMessage(Constant.MESSAGE_STATE_CHANGE, state, -1)
				.sendToTarget();
	}

	public synchronized int getState() {
		return mState;
	}

	/**
	 * 停止已有连接，等待新的连接
	 */
	public synchronized void start() {
		cancelThreads();
		setState(STATE_LISTEN);
	}

	/**
	 * Any previous attempt or link is torn down first, so at most one thread of each kind exists.
	 */
	public synchronized void connect(BluetoothDevice device) {
		cancelThreads();
		try {
			mConnectThread = new ConnectThread(device);
		} catch (IOException e) {
			connectionFailed();
			return;
		}
		mConnectThread.start();
		setState(STATE_CONNECTING);
	}

	private synchronized void connected(BluetoothSocket socket,
			BluetoothDevice device) {
		mConnectThread = null;
		try {
			mConnectedThread = new ConnectedThread(socket);
		} catch (IOException e) {
			connectionFailed();
			return;
		}
		mConnectedThread.start();
		// The device name is posted before the CONNECTED state change, so the name is already
		// known when that state arrives.
		Message msg = mHandler.obtainMessage(Constant.MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString(Constant.DEVICE_NAME, device.getName());
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		setState(STATE_CONNECTED);
	}

	public synchronized void stop() {
		cancelThreads();
		setState(STATE_NONE);
	}

	/**
	 * The thread reference is taken under the lock, but the write runs outside it, so a slow write
	 * does not block connect() or stop(); outside CONNECTED the bytes are dropped.
	 */
	public void write(byte[] out) {
		ConnectedThread r;
		synchronized (this) {
			if (mState != STATE_CONNECTED) {
				return;
			}
			r = mConnectedThread;
		}
		r.write(out);
	}

	private void cancelThreads() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	private void sendToast(String text) {
		Message msg = mHandler.obtainMessage(Constant.MESSAGE_TOAST);
		Bundle bundle = new Bundle();
		bundle.putString(Constant.TOAST, text);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	/**
	 * Both failure paths return to LISTEN through start(), which also cancels whatever threads
	 * remain.
	 */
	private void connectionFailed() {
		sendToast("Unable to connect device");
		start();
	}

	private void connectionLost() {
		sendToast("Device connection was lost");
		start();
	}

	private class ConnectThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final BluetoothDevice mmDevice;

		ConnectThread(BluetoothDevice device) throws IOException {
			mmDevice = device;
			mmSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
		}

		public void run() {
			mAdapter.cancelDiscovery();
			try {
				mmSocket.connect();
			} catch (IOException e) {
				cancel();
				synchronized (BluetoothService.this) {
					// Another connect() or stop() has replaced or cleared this thread, so its
					// failure is not reported.
					if (mConnectThread != this) {
						return;
					}
					mConnectThread = null;
				}
				connectionFailed();
				return;
			}
			synchronized (BluetoothService.this) {
				// Only the current attempt may install its socket; a replaced attempt had its
				// socket closed by cancelThreads and is left alone.
				if (mConnectThread == this) {
					connected(mmSocket, mmDevice);
				}
			}
		}

		void cancel() {
			try {
				mmSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;
		private volatile boolean canceled;

		ConnectedThread(BluetoothSocket socket) throws IOException {
			mmSocket = socket;
			mmInStream = socket.getInputStream();
			mmOutStream = socket.getOutputStream();
		}

		/**
		 * 按帧头(0x3b)和第二字节的帧长拼出完整数据帧，一帧可能分多次到达
		 */
		public void run() {
			// For example, junk bytes 00 55 are skipped while count is 0. A head followed by
			// length 14 then fills frame until count reaches 14, at which point a 14-byte copy is
			// posted and count restarts. The length byte is at most 255, so frame never runs past
			// its 256 slots.
			byte[] frame = new byte[256];
			int count = 0;
			byte[] buffer = new byte[256];
			try {
				while (true) {
					int n = mmInStream.read(buffer);
					if (n < 0) {
						throw new IOException("end of stream");
					}
					for (int i = 0; i < n; i++) {
						if (count == 0 && buffer[i] != Constant.BIDET_HEAD) {
							continue;
						}
						frame[count++] = buffer[i];
						if (count >= 2 && count == (frame[1] & 0xFF)) {
							// A copy is posted because frame is reused for the next frame while
							// the Handler still holds the message.
							mHandler.obtainMessage(Constant.MESSAGE_READ,
									Arrays.copyOf(frame, count)).sendToTarget();
							count = 0;
						} else if (count == 2 && (frame[1] & 0xFF) < 2) {
							count = 0;
						}
					}
				}
			} catch (IOException e) {
				// cancel() sets the flag before closing, so the read error caused by a deliberate
				// close is not reported as a lost connection.
				if (!canceled) {
					connectionLost();
				}
			}
		}

		void write(byte[] buffer) {
			try {
				mmOutStream.write(buffer);
				mHandler.obtainMessage(Constant.MESSAGE_WRITE, buffer)
						.sendToTarget();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		void cancel() {
			canceled = true;
			try {
				mmInStream.close();
				mmSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
