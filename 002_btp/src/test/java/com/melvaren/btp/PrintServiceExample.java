/*
 * Walks one print job through BtpPrintService as an app would. It binds, gets a Messenger in
 * onServiceConnected, and registers with replyTo set. It then connects by address, sends a
 * PrintCmds receipt as WRITE_TO_PRINTER, and prints Unicode text straight through
 * BluetoothPrinter.INSTANCE. Every message from the service or the printer reaches the client
 * handler and is printed, and at the end each write the printer side received is shown in hex.
 */
package com.melvaren.btp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The start (see README): a short client of BtpPrintService. Robolectric is the host that creates
 * and binds the service; the stand-in printer of stubs/ answers on the Bluetooth link. Not a test:
 * the test command leaves it out by its name.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintServiceExample {

    private Messenger service;

    /** Prints each message the service and the printer send to this client. */
    private final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case BtpConsts.STATUS_MSG:
                    System.out.println("service: " + (msg.arg1 == BtpConsts.ACTIVITY_BOUND_TO_SERVICE
                            ? "bound" : String.valueOf(msg.arg1)));
                    break;
                case BluetoothPrinter.MESSAGE_STATE_CHANGE:
                    String[] states = {"NONE", "LISTEN", "CONNECTING", "CONNECTED"};
                    System.out.println("state: " + states[msg.arg1]);
                    break;
                case BluetoothPrinter.MESSAGE_DEVICE_NAME:
                    System.out.println("device: " + msg.getData().getString(BluetoothPrinter.DEVICE_NAME));
                    break;
                case BluetoothPrinter.MESSAGE_STATUS:
                    System.out.println("status: " + msg.getData().getString(BluetoothPrinter.STATUS_TEXT));
                    break;
                case BluetoothPrinter.PRINTER_CONNECTION_CLOSED:
                    System.out.println("printer connection closed");
                    break;
                default:
                    System.out.println("message " + msg.what);
            }
        }
    });

    private void send(int what, Bundle data) throws Exception {
        Message msg = Message.obtain(null, what);
        msg.replyTo = client; // read by REGISTER_CLIENT
        // Every request sets data, an empty Bundle where it has no payload.
        msg.setData(data);
        service.send(msg);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        // The host's part: create the service and hand its binder to whoever binds it.
        Intent intent = new Intent(app, BtpPrintService.class);
        ServiceController<BtpPrintService> host = Robolectric.buildService(BtpPrintService.class, intent).create();
        // Makes bindService below deliver the binder from onBind to the ServiceConnection.
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), host.get().onBind(intent));

        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = new Messenger(binder);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };
        app.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        // Idling runs onServiceConnected, so service is set before the first send uses it.
        shadowOf(Looper.getMainLooper()).idle();
        send(BtpConsts.REGISTER_CLIENT, new Bundle());

        Bundle address = new Bundle();
        address.putString(BtpConsts.BTP_MSG_DATA, ShadowPrinterSocket.ADDRESS);
        send(BtpConsts.CONNECT_TO_PRINTER, address);
        // Polls up to 500 × 10 ms, about 5 s; it stops early at STATE_CONNECTED and does not fail
        // if that never comes.
        for (int i = 0; i < 500 && BluetoothPrinter.INSTANCE.getState() != BluetoothPrinter.STATE_CONNECTED; i++) {
            Thread.sleep(10);
        }
        // Delivers the state and device messages queued during the wait.
        shadowOf(Looper.getMainLooper()).idle();

        PrintCmds cmds = new PrintCmds();
        cmds.resetPrinter();
        cmds.setAlignmentCenter();
        cmds.printLineFeed("RECEIPT");
        cmds.setAlignmentLeft();
        cmds.printLineFeed("Tea x2      40.00");
        cmds.printBarcode("4006381333");
        cmds.printLineFeed();
        Bundle job = new Bundle();
        job.putByteArray(BtpConsts.BTP_MSG_DATA, cmds.PrintCmd());
        send(BtpConsts.WRITE_TO_PRINTER, job);

        // Bypasses the service and calls the singleton directly.
        BluetoothPrinter.INSTANCE.printUnicodeText("ಧನ್ಯವಾದಗಳು - Thank you");
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("printer received, one line a write:");
        // One hex line per write, via DebugLog.bytesToHex, so the way the job was split into
        // writes shows.
        for (byte[] write : ShadowPrinterSocket.writes()) {
            System.out.println("  " + DebugLog.bytesToHex(write));
        }

        // Disconnect, unbind, then destroy; isRunning shows whether the service stopped.
        send(BtpConsts.DISCONNECT_FROM_PRINTER, new Bundle());
        app.unbindService(connection);
        host.destroy();
        System.out.println("service running: " + BtpPrintService.isRunning());
    }
}
