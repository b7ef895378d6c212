/*
 * Keeps one Bluetooth RFCOMM link to a printer in an enum singleton and sends print jobs over it
 * as a command header followed by image bytes. initService must run first: it stores the context
 * and adapter and sets the status that connectToPrinter and disconnectFromPrinter check.
 * connectToPrinter starts an AcceptThread that listens for incoming links, then a ConnectThread
 * for an outgoing link; whichever succeeds calls connected, which cancels the other threads and
 * starts the ConnectedThread that reads from and writes to the socket. State changes and status
 * texts go to the caller through a Messenger. The one-slot blockQueue is shared by the reader
 * loop, which fills or empties it from printer replies, and the chunked writer, which only sends
 * while it is empty.
 */
package com.melvaren.btp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.Layout;
import android.text.TextPaint;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;

public enum BluetoothPrinter {

	INSTANCE;

	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;
	/**
	 * Address last passed to connectToPrinter; initClassMembers resets it to empty.
	 */
	public String mBtpDevice = "";
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_STATUS = 5;
	public static final int PRINT_COMPLETE = 10;
	public static final int PRINTER_DISCONNECTED = 11;
	public static final int PRINTER_CONNECTION_CLOSED = 12;
	public static final int LOADING = 13;
	public static final int PRINTING = 14;
	public static final String DEVICE_NAME = "device_name";
	public static final String STATUS_TEXT = "status_text";
	public static final String STATUS = "status";
	public String status;
	/**
	 * Stays BTP_NONE until initService succeeds and then becomes BTP_BT_ON; connectToPrinter and
	 * disconnectFromPrinter return at once in any other status.
	 */
	private int mPrinterStatus = BTP_NONE;
	private String mPrinterStatusText;
	byte[] cmdImgLine = new byte[52];
	byte[] cmdBlankImgLine = new byte[4];
	private static final String NAME = "CIE-BTP";
	private static final UUID BTP_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final int REQUEST_ENABLE_BT = 2;
	private static final int BTP_NONE = 0;
	private static final int BTP_BT_ON = 1;
	private BluetoothAdapter mAdapter = null;
	private Messenger mMessenger = null;
	private AcceptThread mAcceptThread;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	private int mState;
	private Context mContext;
	private TextPaint mDefaultTextPaint;
	private static int FONT_SIZE = 32;
	/**
	 * Largest chunk, in bytes, that one socket write sends; getNextData splits longer buffers to
	 * this size.
	 */
	private int iPrintBufLen = 512;
	/**
	 * Pause in milliseconds after each chunk is written.
	 */
	private int writeTreadSleep = 60;
	/**
	 * Used as a flag, not a data channel: one marker in the queue means the printer asked for
	 * output to pause, an empty queue means writes may go on.
	 */
	private ArrayBlockingQueue<Byte[]> blockQueue = new ArrayBlockingQueue<Byte[]>(
			1);

	/**
	 * The messenger is stored before the other overload runs, so on a repeat call the new
	 * messenger still replaces the old one and gets the status text.
	 */
	public boolean initService(Context context, Messenger messenger)
			throws Exception {
		DebugLog.logTrace();
		if (messenger == null) {
			throw new IllegalArgumentException(BtpConsts.BPM_HDL_IS_NULL);
		}
		this.mMessenger = messenger;
		return initService(context);
	}

	public boolean initService(Context context) throws Exception {

		DebugLog.logTrace();
		// A repeat call does not fetch the adapter again; it reports the current status number and
		// returns true.
		if (mPrinterStatus != BTP_NONE) {
			setPrinterStatusMessage(BtpConsts.BPM_ALREADY_INITIALIZED + " - "
					+ mPrinterStatus);
			return true;
		}
		if (context == null) {
			throw new IllegalArgumentException(BtpConsts.BPM_CTX_IS_NULL);
		}

		mAdapter = BluetoothAdapter.getDefaultAdapter();
		this.mContext = context;
		this.mState = BluetoothPrinter.STATE_NONE;

		setPrinterStatusMessage(BtpConsts.BPM_INITIALIZED_OK);
		mPrinterStatus = BTP_BT_ON;
		iPrintBufLen = 512;

		return true;
	}

	public void setMessenger(Messenger messenger) {
		this.mMessenger = messenger;
	}

	public synchronized int getState() {
		DebugLog.logTrace();
		return this.mState;
	}

	public int getPrinterStatus() {
		DebugLog.logTrace();
		return this.mPrinterStatus;
	}

	public String getPrinterStatusMessage() {
		DebugLog.logTrace();
		return this.mPrinterStatusText;
	}

	/**
	 * Stops the threads only after a successful init, then clears every field, messenger included,
	 * so initService can run again from scratch.
	 */
	public void closeService() {
		DebugLog.logTrace();
		if (mPrinterStatus >= BTP_BT_ON) {
			this.stop();
		}
		initClassMembers();

	}

	public void setDebugService(boolean dbg) {
		DebugLog.setDebugMode(dbg);
		if (dbg) {
			DebugLog.logTrace("Bluetooth Printer Service Debug - ON");
		} else {
			DebugLog.logTrace("Bluetooth Printer Service Debug - OFF");
		}
	}

	private BluetoothPrinter() {
		initClassMembers();
	}

	private void initClassMembers() {
		DebugLog.logTrace("initClassMembers");
		mAdapter = null;
		mMessenger = null;
		mAcceptThread = null;
		mConnectThread = null;
		mConnectedThread = null;
		mState = STATE_NONE;
		mContext = null;
		mBtpDevice = "";

		mPrinterStatus = BTP_NONE;
		mPrinterStatusText = "";

	}

	/**
	 * Sends MESSAGE_STATE_CHANGE with the new state as arg1; a RemoteException drops the
	 * messenger, after which every later notification is skipped.
	 */
	private synchronized void setState(int state) {
		DebugLog.logTrace("conn state" + mState + " -> " + state);
		mState = state;
		if (mMessenger != null) {
			try {
				mMessenger.send(Message.obtain(null,
						BluetoothPrinter.MESSAGE_STATE_CHANGE, state, -1));
			} catch (RemoteException e) {
				DebugLog.logException("setState", e);
				mMessenger = null;
			}
		}
	}

	/**
	 * Like the other setState but sends the given message code; a code of zero or less updates the
	 * state without telling the messenger, as connectionFailed does.
	 */
	private synchronized void setState(int state, int what) {
		DebugLog.logTrace("conn state" + mState + " -> " + state);
		mState = state;
		if (mMessenger != null && what > 0) {
			try {
				mMessenger.send(Message.obtain(null, what, state, -1));
			} catch (RemoteException e) {
				DebugLog.logException("setState", e);
				mMessenger = null;
			}
		}
	}

	private void setPrinterStatusMessage(String msg) {
		mPrinterStatusText = msg;
		notifyActivity(msg);
	}

	/**
	 * A pending connect is cancelled only while in STATE_CONNECTING, and any live link is dropped;
	 * the listening AcceptThread is left running.
	 */
	private synchronized void connect(BluetoothDevice device) {

		if (mState == STATE_CONNECTING && mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}

		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}

		mConnectThread = new ConnectThread(device);
		mConnectThread.start();
		setState(STATE_CONNECTING);
	}

	/**
	 * Returns to listening; an existing AcceptThread is reused, so repeated calls never open a
	 * second server socket.
	 */
	private synchronized void start() {
		DebugLog.logTrace();

		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}

		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}

		if (mAcceptThread == null) {
			mAcceptThread = new AcceptThread();
			mAcceptThread.start();
		}
		setState(STATE_LISTEN);
	}

	/**
	 * Reached both from AcceptThread for an incoming link and from ConnectThread for an outgoing
	 * one; cancelling all three threads leaves the new ConnectedThread as the only owner of a
	 * socket.
	 */
	private synchronized void connected(BluetoothSocket socket,
			BluetoothDevice device) {
		DebugLog.logTrace("bluetooth connection established to : "
				+ device.getAddress());

		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}

		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}

		// Closing the server socket ends the accept loop, so no second link is taken while this
		// one is live.
		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}

		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();

		// The device name is sent before the STATE_CONNECTED change.
		if (mMessenger != null) {
			try {
				Bundle b = new Bundle();
				b.putString(DEVICE_NAME, device.getName());
				Message msg = Message.obtain(null, MESSAGE_DEVICE_NAME);
				msg.setData(b);
				mMessenger.send(msg);
			} catch (RemoteException e) {
				mMessenger = null;
			}
		} else {
			DebugLog.logTrace("messenger is null");
		}

		setState(STATE_CONNECTED);

	}

	private synchronized void stop() {
		DebugLog.logTrace("stop");

		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}

		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}

		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}

		setState(STATE_NONE);
		notifyStatus(PRINTER_CONNECTION_CLOSED);
	}

	/**
	 * The thread is picked under the lock but written to outside it, since its write sleeps
	 * between chunks and can wait on the printer; holding the monitor would stall setState and
	 * connectionLost meanwhile.
	 */
	public void write(byte[] out) {
		ConnectedThread r;
		synchronized (this) {
			DebugLog.logTrace("write data : " + DebugLog.bytesToHex(out));
			// When not connected the data is dropped and the messenger only gets
			// PRINTER_CONNECTION_CLOSED.
			if (mState != STATE_CONNECTED) {
				notifyStatus(PRINTER_CONNECTION_CLOSED);
				return;
			}
			r = mConnectedThread;
		}
		r.write(out);
	}

	private void notifyActivity(String txt) {
		DebugLog.logTrace();
		if (mMessenger != null) {
			try {
				Bundle b = new Bundle();
				b.putString(STATUS_TEXT, txt);
				Message msg = Message.obtain(null, MESSAGE_STATUS);
				msg.setData(b);
				mMessenger.send(msg);
			} catch (RemoteException e) {
				mMessenger = null;
			}
		}
	}

	/**
	 * Sends a bare message carrying only the code, with no data bundle.
	 */
	private void notifyStatus(int what) {
		DebugLog.logTrace();
		if (mMessenger != null && what > 0) {
			try {
				Message msg = Message.obtain(null, what);
				mMessenger.send(msg);
			} catch (RemoteException e) {
				mMessenger = null;
			}
		}
	}

	/**
	 * Goes back to listening without a state-change message and reports PRINTER_DISCONNECTED
	 * instead.
	 */
	private void connectionFailed() {
		DebugLog.logTrace("Bluetooth connection failed");
		setState(STATE_LISTEN, 0);
		notifyStatus(PRINTER_DISCONNECTED);
	}

	private void connectionLost() {
		DebugLog.logTrace("Bluetooth connection lost");
		setState(STATE_LISTEN);
		setPrinterStatusMessage(BtpConsts.BPM_PRINTER_CONNECTION_LOST);
	}

	/**
	 * Waits for the printer to open a link; if listening could not start, mmServerSocket stays
	 * null.
	 */
	private class AcceptThread extends Thread {
		private final BluetoothServerSocket mmServerSocket;

		public AcceptThread() {
			DebugLog.logTrace();
			BluetoothServerSocket tmp = null;

			try {
				tmp = mAdapter.listenUsingRfcommWithServiceRecord(NAME,
						BTP_UUID);
			} catch (IOException e) {
				DebugLog.logException("listen() failed", e);
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			mmServerSocket = tmp;
		}

		public void run() {

			setName("AcceptThread");
			BluetoothSocket socket = null;

			// Ends when accept throws, which cancel causes by closing the server socket, or at once
			// when listening could not start.
			while (mmServerSocket != null && mState != STATE_CONNECTED) {
				try {
					socket = mmServerSocket.accept();
				} catch (IOException e) {
					break;
				}

				// The state is checked under the lock because an outgoing link may have connected
				// while accept was blocked.
				if (socket != null) {
					synchronized (BluetoothPrinter.this) {
						switch (mState) {
						case STATE_LISTEN:
						case STATE_CONNECTING:
							connected(socket, socket.getRemoteDevice());
							break;
						case STATE_NONE:
						case STATE_CONNECTED:
							try {
								socket.close();
							} catch (IOException e) {
								DebugLog.logException(
										"Could not close unwanted socket", e);
							}
							break;
						}
					}
				}

			}

		}

		public void cancel() {
			try {
				if (mmServerSocket != null) {
					mmServerSocket.close();
				}
			} catch (IOException e) {
				DebugLog.logException("close() of server failed", e);
			}
		}
	}

	/**
	 * Opens an outgoing insecure RFCOMM link to the chosen device; a socket that could not be
	 * created is treated as a failed connect in run.
	 */
	private class ConnectThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final BluetoothDevice mmDevice;

		@SuppressLint("NewApi")
		public ConnectThread(BluetoothDevice device) {
			mmDevice = device;
			BluetoothSocket tmp = null;
			try {
				tmp = device
						.createInsecureRfcommSocketToServiceRecord(BTP_UUID);
			} catch (IOException e) {
				DebugLog.logException("create() failed", e);
			}
			mmSocket = tmp;
		}

		@TargetApi(14)
		public void run() {
			setName("ConnectThread");
			// Discovery is cancelled first, as the Android Bluetooth API advises before
			// connecting, since a running scan slows the connection.
			mAdapter.cancelDiscovery();

			try {
				if (mmSocket == null) {
					throw new IOException("no socket");
				}
				if (mmSocket.isConnected()) {
					DebugLog.logTrace("Connect Thread - already connected");
				} else {
					DebugLog.logTrace("Connect Thread - not connected");
				}
				mmSocket.connect();
			} catch (IOException e) {
				DebugLog.logException("Connect failed : ", e);
				// On failure the link is reported, the socket closed, and the service put back
				// into listening through start.
				connectionFailed();
				try {
					if (mmSocket != null) {
						mmSocket.close();
					}
				} catch (IOException e2) {
					DebugLog.logException(
							"unable to close() socket during connection failure",
							e2);
				}
				BluetoothPrinter.INSTANCE.start();
				return;

			}

			// The field is cleared first because connected cancels any stored ConnectThread, which
			// would close the socket that has just connected.
			synchronized (BluetoothPrinter.this) {
				mConnectThread = null;
			}
			connected(mmSocket, mmDevice);
		}

		public void cancel() {
			DebugLog.logTrace();
			try {
				if (mmSocket != null) {
					mmSocket.close();
				}
			} catch (IOException e) {
				DebugLog.logException("close() of connect socket failed", e);
			}
		}
	}

	/**
	 * Owns the live socket: run reads printer replies and write sends chunked data, both through
	 * the shared blockQueue.
	 */
	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;
		/**
		 * Set by cancel so that the IOException caused by closing the socket is not reported as a
		 * lost link.
		 */
		private boolean stopThread = false;

		public ConnectedThread(BluetoothSocket socket) {

			mmSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException e) {
				DebugLog.logException("temp sockets not created", e);
			}
			mmInStream = tmpIn;
			mmOutStream = tmpOut;
		}

		/**
		 * Polls available() without blocking and reads only when bytes are waiting; the loop ends
		 * on cancel or on a read error.
		 */
		public void run() {

			int bytes;
			// Each read takes at most 24 bytes, and only the first byte of a read decides how it
			// is handled.
			byte[] buffer = new byte[24];
			int available = 0;

			while (true) {
				if (stopThread) {
					break;
				}
				try {
					available = mmInStream.available();

					while (available > 0) {
						bytes = mmInStream.read(buffer);
						DebugLog.logTrace("available : " + available);
						DebugLog.logTrace("Read Len : " + bytes + "; data : "
								+ DebugLog.bytesToHex(buffer));
						// 0x0A releases the write queue, 0x4F blocks it
						switch (buffer[0]) {
						case 0x0A:
							DebugLog.logTrace("check for release");
							if (blockQueue.peek() != null) {
								DebugLog.logTrace("release the queue");
								blockQueue.take();
							}
							break;
						case 0x4F:
							DebugLog.logTrace("check for Blocking");
							if (blockQueue.peek() == null) {
								DebugLog.logTrace("Blocking the queue");
								blockQueue.put(new Byte[1]);
							}
							break;
						default:
							// Any other reply is taken as text and becomes the printer status
							// message.
							String s = new String(buffer, 0, bytes);
							DebugLog.logTrace(s);
							setPrinterStatusMessage(s);
							break;
						}
						available = mmInStream.available();
					}

				} catch (IOException e) {
					DebugLog.logException("disconnected", e);
					// Only an unexpected break reports the loss and stops the service; after
					// cancel the thread just ends.
					if (!stopThread) {
						connectionLost();
						disconnectFromPrinter();
					}
					break;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
			// A block from this printer ends with its link, so no write waits on it any more.
			blockQueue.clear();

		}

		/**
		 * Sends the buffer chunk by chunk from getNextData, pausing writeTreadSleep milliseconds
		 * after each chunk.
		 */
		public void write(byte[] buffer) {
			DebugLog.logTrace();
			try {
				int startIdx = 0;

				byte[] b = getNextData(startIdx, buffer);

				while (b != null && b.length > 0) {
					// While the marker is present nothing is written and the check repeats until
					// the reader thread takes the marker out.
					if (blockQueue.peek() == null) {

						mmOutStream.write(b);

						startIdx += b.length;

						Thread.sleep(writeTreadSleep);
						b = getNextData(startIdx, buffer);
					}
				}

			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (IOException e) {
				// A failed write stops the service; the rest of the buffer is not sent.
				disconnectFromPrinter();

			}
		}

		/**
		 * Returns the next chunk from startIdx, or null once startIdx reaches the end. With
		 * iPrintBufLen 512 and a 1200-byte buffer, startIdx 0 gives 1200 left, so it scans down
		 * from index 512; an ESC byte at 400 yields bytes 0 to 399, the next call starts at that
		 * ESC, and with no ESC it yields exactly 512 bytes. The scan stops above startIdx, so an
		 * ESC at the chunk start never yields an empty chunk.
		 */
		private byte[] getNextData(int startIdx, byte[] inpBuffer) {

			int bufLen = inpBuffer.length - (startIdx);
			if (bufLen > 0 && startIdx < inpBuffer.length) {

				if (bufLen <= iPrintBufLen) {

					DebugLog.logTrace("--- 0 --- : startIdx : " + startIdx
							+ " ; bufLen : " + bufLen);
					return Arrays.copyOfRange(inpBuffer, startIdx,
							inpBuffer.length);
				}

				// split the chunk before the last ESC command byte
				for (int i = startIdx + iPrintBufLen; i > (startIdx); --i) {

					if (inpBuffer[i] == 0x1B) {
						DebugLog.logTrace("--- 1 --- : startIdx : " + startIdx
								+ " ; i : " + i + " ; iPrintBufLen : "
								+ iPrintBufLen);
						return Arrays.copyOfRange(inpBuffer,
								startIdx, i);
					}

				}

				DebugLog.logTrace("--- 2 --- : startIdx : " + startIdx
						+ " ; iPrintBufLen : " + iPrintBufLen);
				return Arrays.copyOfRange(inpBuffer, startIdx,
						startIdx + iPrintBufLen);
			} else {
				return null;
			}

		}

		/**
		 * Setting the flag before closing the socket makes the reader's resulting IOException end
		 * the loop quietly.
		 */
		public void cancel() {

			stopThread = true;
			try {
				if (mmSocket != null) {
					mmSocket.close();
				}
			} catch (IOException e) {
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Does nothing unless the service is initialised and a link is live or being made; a
	 * listening-only service is not stopped here.
	 */
	public void disconnectFromPrinter() {
		if (mPrinterStatus != BTP_BT_ON) {
			return;
		}
		if (getState() == STATE_CONNECTED || getState() == STATE_CONNECTING) {
			this.stop();
		}
	}

	/**
	 * Uses a fresh black TextPaint of size FONT_SIZE with normal alignment for each call.
	 */
	public boolean printUnicodeText(String txt) {

		mDefaultTextPaint = new TextPaint();

		mDefaultTextPaint.setColor(0xff000000);

		mDefaultTextPaint.setTextSize(FONT_SIZE);

		return printUnicodeText(txt, Layout.Alignment.ALIGN_NORMAL,
				mDefaultTextPaint);
	}

	/**
	 * Renders the text into a bitmap, prints it with threshold 0 and recycles the bitmap once the
	 * write has returned.
	 */
	public boolean printUnicodeText(String txt, Layout.Alignment a, TextPaint tp) {
		DebugLog.logTrace();
		if (txt == null || txt.length() == 0) {
			setPrinterStatusMessage(BtpConsts.BPM_NO_TEXT_TO_PRINT);
			return false;
		}
		if (getState() != BluetoothPrinter.STATE_CONNECTED) {
			setPrinterStatusMessage(BtpConsts.BPM_PRINTER_NOT_CONNECTED);
			return false;
		}
		Bitmap bmp;

		bmp = CieImageFactory
				.createMultiLineTextImage(this.mContext, txt, a, tp);
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		DebugLog.logTrace("w " + w + " h " + h);
		printDirect(bmp, true, 0);
		bmp.recycle();
		return true;
	}

	/**
	 * Loads and binarizes the file, then passes the original width and height to the byte-array
	 * overload.
	 */
	public boolean saveImage(String file, boolean bInvertBitmap,
			int threshold, int n) {

		Bitmap b = CieImageFactory.LoadImage(file);
		if (b == null) {
			return false;
		}
		int iLogoWidth = b.getWidth();
		int iLogoHeight = b.getHeight();
		Bitmap bImg = CieImageFactory.BinarizeImage(b, true, bInvertBitmap,
				threshold);
		byte[] logo = CieImageFactory.getCieImageByteArray(bImg);
		return this.saveImage(iLogoWidth, iLogoHeight, logo, n);
	}

	/**
	 * Width must be a multiple of 8 from 8 to 384, and height at least 8. The 9-byte header holds
	 * width and height as big-endian 16-bit values, then n, then two zero bytes, before the image
	 * bytes follow.
	 */
	public boolean saveImage(int w, int h, final byte[] img, int n) {
		DebugLog.logTrace();
		DebugLog.logTrace("w  " + w);
		DebugLog.logTrace("h  " + h);

		if (w > 384 || w < 8 || (w % 8) != 0) {
			return false;
		}
		if (h < 8) {
			return false;
		}
		if (getState() != BluetoothPrinter.STATE_CONNECTED) {
			setPrinterStatusMessage(BtpConsts.BPM_PRINTER_NOT_CONNECTED);
			return false;
		}

		int num;
		byte[] cmd = new byte[9];
		cmd[0] = 0x1b;
		cmd[1] = 0x2b;
		// For w 384 (0x180): the low byte 0x80 goes to cmd[3], and after the shift by 8 the high
		// byte 0x01 goes to cmd[2].
		num = w & 0xFFFF;
		cmd[3] = (byte) (num & 0xFF);
		num = num >> 8;
		cmd[2] = (byte) (num & 0xFF);
		num = h & 0xFFFF;
		cmd[5] = (byte) (num & 0xFF);
		num = num >> 8;
		cmd[4] = (byte) (num & 0xFF);
		cmd[6] = (byte) n;
		cmd[7] = 0x00;
		cmd[8] = 0x00;
		write(cmd);
		write(img);

		return true;
	}

	public boolean printDirect(String file, boolean bInvertBitmap, int threshold) {

		Bitmap b = CieImageFactory.LoadImage(file);
		if (b == null) {
			return false;
		}
		int iLogoWidth = b.getWidth();
		int iLogoHeight = b.getHeight();
		Bitmap bImg = CieImageFactory.BinarizeImage(b, true, bInvertBitmap,
				threshold);

		byte[] imgByteArray = CieImageFactory.getCieImageByteArray(bImg);
		setPrinterStatusMessage(BtpConsts.PRINTING);
		return this.printDirect(iLogoWidth, iLogoHeight, imgByteArray);
	}

	/**
	 * The 6-byte header holds width and height as big-endian 16-bit values; a 100 ms pause
	 * separates it from the image bytes.
	 */
	public boolean printDirect(int w, int h, byte[] image) {
		DebugLog.logTrace();
		DebugLog.logTrace("w  " + w);
		DebugLog.logTrace("h  " + h);

		if (getState() != BluetoothPrinter.STATE_CONNECTED) {
			setPrinterStatusMessage(BtpConsts.BPM_PRINTER_NOT_CONNECTED);
			return false;
		}

		int num;
		byte[] cmd = new byte[6];
		cmd[0] = 0x1b;
		cmd[1] = 0x2a;
		num = w & 0xFFFF;
		cmd[3] = (byte) (num & 0xFF);
		num = num >> 8;
		cmd[2] = (byte) (num & 0xFF);
		num = h & 0xFFFF;
		cmd[5] = (byte) (num & 0xFF);
		num = num >> 8;
		cmd[4] = (byte) (num & 0xFF);

		write(cmd);
		try {
			Thread.sleep(100);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
		write(image);
		// Set after write returns, which happens once all chunks are sent, the write fails or the
		// data is dropped.
		setPrinterStatusMessage(BtpConsts.PRINTED);
		return true;
	}

	/**
	 * Width and height come from the bitmap as passed in, and unlike the file overload no PRINTING
	 * status is sent first.
	 */
	public boolean printDirect(Bitmap b, boolean bInvertBitmap, int threshold) {

		if (b == null) {
			return false;
		}
		int iLogoWidth = b.getWidth();
		int iLogoHeight = b.getHeight();
		Bitmap bImg = CieImageFactory.BinarizeImage(b, true, bInvertBitmap,
				threshold);

		byte[] imgByteArray = CieImageFactory.getCieImageByteArray(bImg);
		return this.printDirect(iLogoWidth, iLogoHeight, imgByteArray);

	}

	/**
	 * When already connected, only the current state is resent to the messenger. Otherwise
	 * listening starts, and an outgoing connect is made only for a non-empty address.
	 */
	public void connectToPrinter(String mBtpDevice) {
		if (mPrinterStatus != BTP_BT_ON) {
			return;
		}
		if (getState() == STATE_CONNECTED) {
			if (mMessenger != null) {
				try {
					mMessenger.send(Message.obtain(null,
							BluetoothPrinter.MESSAGE_STATE_CHANGE,
							STATE_CONNECTED, -1));
				} catch (RemoteException e) {
					DebugLog.logException("setState", e);
					mMessenger = null;
				}
			}
			return;
		}
		this.start();

		if (mBtpDevice.length() > 0) {
			this.mBtpDevice = mBtpDevice;
			DebugLog.logTrace("Saved Bluetooth Device : " + mBtpDevice);
			BluetoothDevice device = mAdapter.getRemoteDevice(mBtpDevice);
			connect(device);
		}
	}
}
