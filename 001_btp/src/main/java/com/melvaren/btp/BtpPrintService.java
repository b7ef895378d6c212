/*
 * A bound Android service that relays Messenger requests from a client to the shared
 * BluetoothPrinter object. A client binds, gets the Messenger binder from onBind, and sends
 * REGISTER_CLIENT with replyTo set. The service keeps that Messenger, shares it with the printer
 * and replies with ACTIVITY_BOUND_TO_SERVICE. Later messages carry a device string to connect to
 * or bytes to write, both under BTP_MSG_DATA. onCreate initialises the printer; onDestroy
 * disconnects it when it is connected and then closes it.
 */
package com.melvaren.btp;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Bluetooth Printer Service class
 */

public class BtpPrintService extends Service {

    /**
     * Static, so every instance of the service uses the same printer object.
     */
    private static BluetoothPrinter mBtp = BluetoothPrinter.INSTANCE ;

    /**
     * Static so callers can query isRunning() without binding; it is set in onCreate and cleared
     * in onDestroy.
     */
    private static boolean isRunning = false ;

    /**
     * Last device string received; empty until a CONNECT_TO_PRINTER message supplies one.
     */
    private String mBtpDevice = "";

    /**
     * Registered client's Messenger; null before REGISTER_CLIENT, after UNREGISTER_CLIENT, or
     * after a send fails with RemoteException.
     */
    private Messenger mClient = null;
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    /**
     * Built with the no-argument Handler constructor during field initialisation, so it runs on
     * the looper of the thread constructing the service.
     */
    class IncomingHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            Bundle b;
            switch ( msg.what)
            {
                case BtpConsts.CONNECT_TO_PRINTER:
                    DebugLog.logTrace( "CONNECT_TO_PRINTER") ;
                    b = msg.getData() ;
                    if ( b != null ) {    // data is in the form of String
                        // A missing key yields the "" default, so the length check below skips
                        // connecting instead of passing an empty device.
                        mBtpDevice = b.getString(BtpConsts.BTP_MSG_DATA, "");
                        DebugLog.logTrace( "device length" + mBtpDevice.length() ) ;
                        if ( mBtpDevice.length() > 0 )
                            mBtp.connectToPrinter(mBtpDevice);
                    }
                    break;
                case BtpConsts.DISCONNECT_FROM_PRINTER:
                    DebugLog.logTrace( "DISCONNECT_FROM_PRINTER") ;
                    // Disconnects only when the printer state is above STATE_LISTEN; otherwise the
                    // request is ignored.
                    if ( mBtp.getState() > BluetoothPrinter.STATE_LISTEN )
                        mBtp.disconnectFromPrinter();
                    break;
                case BtpConsts.GET_PRINTER_STATUS:
                    DebugLog.logTrace( "GET_PRINTER_STATUS") ;
                    break;
                case BtpConsts.PRINTER_STATUS_UPDATE:
                    DebugLog.logTrace( "PRINTER_STATUS_UPDATE") ;
                    break;
                case BtpConsts.WRITE_TO_PRINTER:
                    DebugLog.logTrace( "WRITE_TO_PRINTER") ;
                    b = msg.getData() ;
                    if (b != null) {    // data is in the form of byte[]
                        byte[] ba = b.getByteArray(BtpConsts.BTP_MSG_DATA);
                        // A null or zero-length array is dropped without reaching the printer.
                        if (ba != null && ba.length > 0) {
                            mBtp.write(ba);
                        }
                    }
                    break;
                case BtpConsts.REGISTER_CLIENT:
                    DebugLog.logTrace( "REGISTER CLIENT") ;
                    DebugLog.logTrace("Tag1" + msg );
                    // If the client left replyTo null, mClient becomes null and the reply below is
                    // silently skipped.
                    mClient = msg.replyTo;
                    // The printer receives the same Messenger as the service, and the two stay in
                    // step on register and unregister.
                    mBtp.setMessenger(mClient);
                    sendMessageToActivity( BtpConsts.STATUS_MSG,
                            BtpConsts.ACTIVITY_BOUND_TO_SERVICE) ;
                    break;
                case BtpConsts.UNREGISTER_CLIENT:
                    DebugLog.logTrace( "UNREGISTER CLIENT") ;
                    // Both references are cleared so neither the service nor the printer sends to
                    // a departed client.
                    mClient = null;
                    mBtp.setMessenger(null);
                    break;
                case BtpConsts.READ_FROM_PRINTER:
                    DebugLog.logTrace( "READ_FROM_PRINTER") ;
                    break;
                default:
                    DebugLog.logTrace( "Default Handle Message" + msg) ;
                    // Unknown ids fall through to the base Handler after logging.
                    super.handleMessage(msg);
            }
        }
    }   // end IncomingHandler

    public BtpPrintService() {
    }

    public void onCreate() {
        super.onCreate();
        DebugLog.logTrace("OnCreate PrintService") ;
        // Set before initialisation, and any exception from initService is only printed, so the
        // service still reports running if init fails.
        isRunning = true;
        DebugLog.logTrace() ;
        try {
            mBtp. initService(this);
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent,
                              int flags, int startId) {
        DebugLog.logTrace("OnStartCommand PrintService" ) ;
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // not read, so a null intent on restart is harmless.
        return START_STICKY;
    }

    public IBinder onBind(Intent intent) {
        DebugLog.logTrace("IBinder PrintService" ) ;
        // Every bind receives the binder of the same Messenger, so all clients reach one
        // IncomingHandler.
        return mMessenger.getBinder();
    }

    public static boolean isRunning() {
        DebugLog.logTrace("Is Running PrintService" ) ;
        return isRunning;
    }

    public void onDestroy() {
        super.onDestroy();
        DebugLog.logTrace("OnDestroy PrintService" ) ;

        // The connection is closed before closeService, so the printer is disconnected before it
        // is cleaned up.
        if ( mBtp.getState() > BluetoothPrinter.STATE_LISTEN )
            mBtp.disconnectFromPrinter(); // closes the connection and frees up resources

        mBtp.closeService() ;  // cleans up the global variables

        isRunning = false;
    }
    /*
    Send messages back to Activity
     */
    private void sendMessageToActivity ( int iMsgId, int value) {
        // Puts value in arg1 with arg2 0, e.g. (5003, 1000) gives what=5003, arg1=1000.
        DebugLog.logTrace( "SendMessageToActivity int Data") ;
        if (mClient != null) {
            try {
                // A RemoteException means the client is gone; clearing mClient stops later sends
                // until a client registers again.
                mClient.send(Message.obtain(null, iMsgId, value,0));
            } catch (RemoteException e) {
                // The client is dead.
                mClient = null;
            }
        }
    }

    private void sendMessageToActivity ( int iMsgId, String data ) {
        // Sends data as a String under BTP_MSG_DATA, with the same null check and failure handling
        // as the int variant.
        DebugLog.logTrace( "SendMessageToActivity int and String Data") ;
        if (mClient != null) {
            try {
                Bundle b = new Bundle();
                b.putString(BtpConsts.BTP_MSG_DATA, data);
                Message msg = Message.obtain(null, iMsgId);
                msg.setData(b);
                mClient.send(msg);
            } catch (RemoteException e) {
                // The client is dead.
                mClient = null	;
            }
        }
    }
}
