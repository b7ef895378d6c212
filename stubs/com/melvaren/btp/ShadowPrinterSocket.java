/*
 * STAND-IN, not project code: the receipt printer at the far end of the Bluetooth link. A printer is
 * a device and is not rebuilt here. This Robolectric shadow of BluetoothSocket (named in
 * robolectric.properties) plays the printer's side of the link for the tests and the example: it
 * answers only at ADDRESS, under the name NAME, keeps every byte that BluetoothPrinter writes, in
 * order, and sends back only what its caller hands it.
 */
package com.melvaren.btp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(BluetoothSocket.class)
public class ShadowPrinterSocket extends ShadowBluetoothSocket {

    public static final String ADDRESS = "00:11:22:AA:BB:CC";
    public static final String NAME = "Stand-in printer";

    /** The printer's end of the link opened last, or null. */
    private static volatile ShadowPrinterSocket link;
    /** The server socket that BluetoothPrinter is listening on, or null. */
    private static volatile Listener listener;

    @RealObject
    private BluetoothSocket realSocket;
    private final List<byte[]> received = new ArrayList<>();
    private volatile boolean dropped;

    /** Bytes written to the socket reach the printer's memory while the link is open. */
    private final OutputStream toPrinter = new OutputStream() {
        @Override
        public void write(int b) throws IOException {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            if (!isConnected()) {
                throw new IOException("socket closed");
            }
            synchronized (received) {
                received.add(Arrays.copyOfRange(b, off, off + len));
            }
        }
    };

    @Implementation
    protected void connect() throws IOException {
        BluetoothDevice device = realSocket.getRemoteDevice();
        if (!ADDRESS.equals(device.getAddress())) {
            throw new IOException("no printer answers at " + device.getAddress());
        }
        super.connect();
        Shadow.<ShadowBluetoothDevice>extract(device).setName(NAME);
        link = this;
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return toPrinter;
    }

    /** The printer's replies; once it drops the link, the socket fails as a broken link does. */
    @Implementation
    protected InputStream getInputStream() {
        return new FilterInputStream(super.getInputStream()) {
            @Override
            public int available() throws IOException {
                if (dropped) {
                    throw new IOException("printer dropped the link");
                }
                return super.available();
            }
        };
    }

    /** All that the printer received on the link opened last, in order. */
    public static byte[] received() {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] write : writes()) {
            all.write(write, 0, write.length);
        }
        return all.toByteArray();
    }

    /** What the printer received on the link opened last, one array a write to the socket. */
    public static List<byte[]> writes() {
        ShadowPrinterSocket l = link;
        if (l == null) {
            return new ArrayList<>();
        }
        synchronized (l.received) {
            return new ArrayList<>(l.received);
        }
    }

    /** Reply bytes that BluetoothPrinter has not read yet. */
    public static int unread() throws IOException {
        return link.getInputStream().available();
    }

    /** The printer sends a reply on the link opened last. */
    public static void send(byte[] reply) throws IOException {
        link.getInputStreamFeeder().write(reply);
        link.getInputStreamFeeder().flush();
    }

    /** The printer drops the link opened last. */
    public static void dropLink() {
        link.dropped = true;
    }

    /**
     * The printer connects to the listening BluetoothPrinter; false while nothing is listening.
     */
    public static boolean connectIn() {
        Listener l = listener;
        if (l == null) {
            return false;
        }
        l.deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS));
        return true;
    }

    /** Keeps the server socket that BluetoothPrinter accepts on, so the printer can reach it. */
    @Implements(BluetoothServerSocket.class)
    public static class Listener extends ShadowBluetoothServerSocket {

        /** Reachable only while BluetoothPrinter waits in accept. */
        @Implementation
        protected BluetoothSocket accept(int timeout) throws IOException {
            listener = this;
            try {
                return super.accept(timeout);
            } finally {
                if (listener == this) {
                    listener = null;
                }
            }
        }

        @Implementation
        protected void close() throws IOException {
            if (listener == this) {
                listener = null;
            }
            super.close();
        }
    }
}
