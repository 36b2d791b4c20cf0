/*
 * Keeps one RFCOMM serial-port connection to a printer and reports to an optional Handler when the
 * state changes, when bytes are written and when a device connects, with its name. connect tears
 * down any old link, enters CONNECTING and opens the socket on a new thread. Data passed to write
 * in the meantime is buffered, then sent once the link is up or discarded if the connection fails.
 * All state is guarded by the object's monitor, which the caller's thread and the connect thread
 * share.
 */
package com.renvovan.openportal.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * 蓝牙打印连接（SPP）。发给 handler 的消息：what 1 状态变化（arg1 为状态），
 * what 3 已写出，what 4 已连接（设备名在 DEVICE_NAME 中）
 */
public class BluetoothService {

	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final String DEVICE_NAME = "device_name";

	public static final int STATE_NONE = 0;
	public static final int STATE_FAILED = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	/**
	 * The standard Serial Port Profile service UUID.
	 */
	private static final UUID SPP_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private Handler mHandler;
	/**
	 * stop assigns this field directly, so no MESSAGE_STATE_CHANGE is sent for STATE_NONE.
	 */
	private int mState = STATE_NONE;
	private BluetoothSocket mSocket;
	private OutputStream mOut;
	/* 连接建立前写入的内容，连接后打印 */
	private final ByteArrayOutputStream mPending = new ByteArrayOutputStream();

	public BluetoothService(Context context, Handler handler) {
		mHandler = handler;
	}

	public synchronized void setmHandler(Handler handler) {
		mHandler = handler;
	}

	public synchronized int getState() {
		return mState;
	}

	private synchronized void setState(int state) {
		mState = state;
		if (mHandler != null) {
			// arg1 carries the new state; arg2 is not used and is set to -1.
			mHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1)
					.sendToTarget();
		}
	}

	/** 在后台连接设备 */
	public synchronized void connect(final BluetoothDevice device) {
		// Closes any previous socket first so that only one connection is open. The pending buffer
		// is not cleared here.
		stop();
		setState(STATE_CONNECTING);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Discovery is cancelled first because an ongoing scan slows down an RFCOMM
				// connect.
				BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
				BluetoothSocket socket = null;
				try {
					socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
					socket.connect();
					connected(socket, device.getName());
				} catch (IOException e) {
					// On failure the buffered print data is dropped and FAILED is reported, so
					// nothing from this attempt prints later.
					close(socket);
					synchronized (BluetoothService.this) {
						mPending.reset();
						setState(STATE_FAILED);
					}
				}
			}
		}).start();
	}

	private synchronized void connected(BluetoothSocket socket, String name)
			throws IOException {
		mSocket = socket;
		mOut = socket.getOutputStream();
		setState(STATE_CONNECTED);
		if (mHandler != null) {
			Message msg = mHandler.obtainMessage(MESSAGE_DEVICE_NAME);
			Bundle bundle = new Bundle();
			bundle.putString(DEVICE_NAME, name);
			msg.setData(bundle);
			mHandler.sendMessage(msg);
		}
		// Sends the bytes buffered during CONNECTING. mState is already CONNECTED here, so write
		// sends them instead of buffering again, and the re-entrant monitor lets write run while
		// the lock is held.
		if (mPending.size() > 0) {
			byte[] pending = mPending.toByteArray();
			mPending.reset();
			write(pending);
		}
	}

	/** 已连接时写出；连接中时先保存，连接后写出 */
	public synchronized void write(byte[] out) {
		// For example, writing "abc" while connecting appends 3 bytes to mPending and returns
		// without sending.
		if (mState == STATE_CONNECTING) {
			mPending.write(out, 0, out.length);
			return;
		}
		// In NONE or FAILED the data is dropped without any message.
		if (mState != STATE_CONNECTED) {
			return;
		}
		try {
			mOut.write(out);
			mOut.flush();
			if (mHandler != null) {
				// arg1 is the byte count and obj is the array the caller passed in.
				mHandler.obtainMessage(MESSAGE_WRITE, out.length, -1, out)
						.sendToTarget();
			}
		} catch (IOException e) {
			// A write error closes the link and reports FAILED.
			stop();
			setState(STATE_FAILED);
		}
	}

	/** 断开连接 */
	public synchronized void stop() {
		close(mSocket);
		mSocket = null;
		mOut = null;
		mState = STATE_NONE;
	}

	/**
	 * Accepts null; close errors are only logged.
	 */
	private static void close(BluetoothSocket socket) {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
