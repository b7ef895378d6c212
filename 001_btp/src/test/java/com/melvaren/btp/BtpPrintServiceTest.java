/*
 * Tests BtpPrintService through its Messenger, the way a bound app uses it. The @Before wraps the
 * binder from onBind in a Messenger, then registers the Client through a REGISTER_CLIENT whose
 * replyTo is the Client's messenger. It waits for the bound reply, which is therefore
 * client.messages.get(0). Requests carry their payload under BTP_MSG_DATA, and send idles the main
 * looper so the service has handled each one before the test goes on. Printer events come back as
 * messages the Client records, while ShadowPrinterSocket sends printer replies, drops the link and
 * reports what it received.
 */
package com.melvaren.btp;

import static com.melvaren.btp.BluetoothPrinter.STATE_CONNECTED;
import static com.melvaren.btp.BluetoothPrinter.STATE_CONNECTING;
import static com.melvaren.btp.BluetoothPrinter.STATE_LISTEN;
import static com.melvaren.btp.BluetoothPrinter.STATE_NONE;
import static com.melvaren.btp.Client.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BtpPrintServiceTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final Intent intent = new Intent(app, BtpPrintService.class);
    private final Client client = new Client();
    private ServiceController<BtpPrintService> host;
    private Messenger service;

    @Before
    public void bindAndRegister() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        host = Robolectric.buildService(BtpPrintService.class, intent).create();
        service = new Messenger(host.get().onBind(intent));
        Message register = Message.obtain(null, BtpConsts.REGISTER_CLIENT);
        register.replyTo = client.messenger;
        service.send(register);
        await(() -> client.got(BtpConsts.STATUS_MSG));
    }

    @After
    public void destroy() {
        // Some tests destroy the service themselves, so destroy is called only while it still
        // runs.
        if (BtpPrintService.isRunning()) {
            host.destroy();
        }
    }

    private void send(int what, Bundle data) throws Exception {
        Message msg = Message.obtain(null, what);
        if (data != null) {
            msg.setData(data);
        }
        service.send(msg);
        // Idling runs the service's handler and delivers its replies before send returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void connect(String address) throws Exception {
        Bundle b = new Bundle();
        b.putString(BtpConsts.BTP_MSG_DATA, address);
        send(BtpConsts.CONNECT_TO_PRINTER, b);
    }

    private void write(byte[] data) throws Exception {
        Bundle b = new Bundle();
        b.putByteArray(BtpConsts.BTP_MSG_DATA, data);
        send(BtpConsts.WRITE_TO_PRINTER, b);
    }

    private void connectToPrinter() throws Exception {
        connect(ShadowPrinterSocket.ADDRESS);
        await(() -> client.gotState(STATE_CONNECTED));
    }

    /** The messages after the bound reply, as what:arg1, or what alone where arg1 is unused. */
    private List<String> events() {
        List<String> events = new ArrayList<>();
        // Skipping index 0 drops the bound reply; the expected lists show state changes as "1:"
        // plus the new state.
        for (Message m : client.messages.subList(1, client.messages.size())) {
            events.add(m.what == BluetoothPrinter.MESSAGE_STATE_CHANGE ? m.what + ":" + m.arg1
                    : String.valueOf(m.what));
        }
        return events;
    }

    @Test
    public void serviceIsDeclaredStartsThePrinterAndBinds() {
        // resolveService is non-null only if the service is declared in the manifest.
        assertNotNull(app.getPackageManager().resolveService(intent, 0));
        assertTrue(BtpPrintService.isRunning());
        // Creating the service alone leaves the printer initialised, with status 1.
        assertEquals(1, BluetoothPrinter.INSTANCE.getPrinterStatus());
        assertEquals("Bluetooth Printer is initialized OK",
                BluetoothPrinter.INSTANCE.getPrinterStatusMessage());
    }

    @Test
    public void registeredClientGetsPrinterEventsUntilItUnregisters() throws Exception {
        Message bound = client.messages.get(0);
        assertEquals(BtpConsts.STATUS_MSG, bound.what);
        assertEquals(BtpConsts.ACTIVITY_BOUND_TO_SERVICE, bound.arg1);
        connectToPrinter();

        send(BtpConsts.UNREGISTER_CLIENT, null);
        int seen = client.messages.size();
        send(BtpConsts.DISCONNECT_FROM_PRINTER, null);
        assertEquals(STATE_NONE, BluetoothPrinter.INSTANCE.getState());
        shadowOf(Looper.getMainLooper()).idle();
        // After unregistering, the disconnect still sets STATE_NONE, but no new message may reach
        // the client.
        assertEquals(seen, client.messages.size());
    }

    @Test
    public void connectsToPrinterByAddress() throws Exception {
        connectToPrinter();
        Message named = client.messages.stream()
                .filter(m -> m.what == BluetoothPrinter.MESSAGE_DEVICE_NAME).findFirst().get();
        assertEquals(ShadowPrinterSocket.NAME, named.getData().getString(BluetoothPrinter.DEVICE_NAME));
        // Expected order: LISTEN, CONNECTING, a message with what 4, then CONNECTED.
        assertEquals(Arrays.asList("1:" + STATE_LISTEN, "1:" + STATE_CONNECTING, "4", "1:" + STATE_CONNECTED),
                events());

        // Connecting again to the linked address adds exactly one state change, STATE_CONNECTED,
        // and no new CONNECTING.
        connect(ShadowPrinterSocket.ADDRESS);
        await(() -> client.states().size() == 4);
        assertEquals(STATE_CONNECTED, (int) client.states().get(3));
    }

    @Test
    public void emptyAddressDoesNothingAndFailedLinkGoesBackToListening() throws Exception {
        // An empty address does nothing: only the bound reply is there, and the state stays
        // STATE_NONE.
        connect("");
        assertEquals(1, client.messages.size());
        assertEquals(STATE_NONE, BluetoothPrinter.INSTANCE.getState());

        // An address other than ShadowPrinterSocket.ADDRESS fails with PRINTER_DISCONNECTED and
        // ends in STATE_LISTEN.
        connect("66:77:88:99:AA:BB");
        await(() -> client.states().size() == 3);
        assertEquals(Arrays.asList("1:" + STATE_LISTEN, "1:" + STATE_CONNECTING,
                String.valueOf(BluetoothPrinter.PRINTER_DISCONNECTED), "1:" + STATE_LISTEN), events());
        assertEquals(STATE_LISTEN, BluetoothPrinter.INSTANCE.getState());
    }

    @Test
    public void bluetoothOffOrMissingFailsTheLinkWithoutCrashing() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        connect(ShadowPrinterSocket.ADDRESS);
        await(() -> client.got(BluetoothPrinter.PRINTER_DISCONNECTED));
        assertEquals(STATE_LISTEN, BluetoothPrinter.INSTANCE.getState());

        BluetoothPrinter.INSTANCE.closeService();
        // With Bluetooth unsupported, initService without a messenger, an empty connect and
        // closeService must all run without throwing.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        BluetoothPrinter.INSTANCE.initService(app);
        BluetoothPrinter.INSTANCE.connectToPrinter("");
        BluetoothPrinter.INSTANCE.closeService();
        assertEquals(STATE_NONE, BluetoothPrinter.INSTANCE.getState());
    }

    @Test
    public void acceptsPrinterThatConnectsIn() {
        BluetoothPrinter.INSTANCE.connectToPrinter("");
        // await retries connectIn until it returns true; the link then comes up from the printer's
        // side, with its device name.
        await(ShadowPrinterSocket::connectIn);
        await(() -> client.gotState(STATE_CONNECTED));
        assertTrue(client.got(BluetoothPrinter.MESSAGE_DEVICE_NAME));
    }

    @Test
    public void printDataReachesPrinterInChunksSplitBeforeEsc() throws Exception {
        // A write with no link gets PRINTER_CONNECTION_CLOSED.
        write(new byte[] {0x0A});
        await(() -> client.got(BluetoothPrinter.PRINTER_CONNECTION_CLOSED));

        connectToPrinter();
        byte[] job = new byte[1200];
        Arrays.fill(job, (byte) 'A');
        job[300] = 0x1B;
        job[900] = 0x1B;
        write(job);
        assertArrayEquals(job, ShadowPrinterSocket.received());
        List<Integer> sizes = new ArrayList<>();
        ShadowPrinterSocket.writes().forEach(w -> sizes.add(w.length));
        // The first write stops before the ESC at 300 (bytes 0 to 299). The next takes 512 (300 to
        // 811), the last the remaining 388 (812 to 1199). The ESC at 900 does not start a write.
        assertEquals(Arrays.asList(300, 512, 388), sizes);
    }

    @Test
    public void printerHoldsDataFromBusyUntilReady() throws Exception {
        byte[] job = "Total 12.50\n".getBytes();
        Thread writer = new Thread(() -> BluetoothPrinter.INSTANCE.write(job));
        connectedPrinterGoesBusy();
        try {
            writer.start();
            // 300 ms gives an unheld write time to arrive; nothing may.
            Thread.sleep(300);
            assertEquals(0, ShadowPrinterSocket.received().length);
        } finally {
            // The finally always sends 0x0A, so the writer is released even if the assertion
            // fails.
            ShadowPrinterSocket.send(new byte[] {0x0A});
        }
        writer.join(5000);
        assertArrayEquals(job, ShadowPrinterSocket.received());
    }

    @Test
    public void printerThatDropsTheLinkWhileBusyHoldsUpNoWrite() throws Exception {
        connectedPrinterGoesBusy();
        Thread held = new Thread(() -> BluetoothPrinter.INSTANCE.write(new byte[] {'A'}));
        held.start();
        Thread.sleep(300);
        // Still alive after 300 ms means the write is held by the busy state.
        assertTrue(held.isAlive());
        ShadowPrinterSocket.dropLink();
        held.join(5000);
        assertFalse(held.isAlive());

        // After the reconnect a write goes straight through, so the busy state does not outlast
        // the lost link.
        connect(ShadowPrinterSocket.ADDRESS);
        await(() -> BluetoothPrinter.INSTANCE.getState() == STATE_CONNECTED);
        byte[] job = "Total 12.50\n".getBytes();
        Thread next = new Thread(() -> BluetoothPrinter.INSTANCE.write(job));
        next.start();
        next.join(5000);
        assertArrayEquals(job, ShadowPrinterSocket.received());
    }

    /**
     * Connects; the printer sends 0x4F, then "BUSY" once that is read, so the status shows the
     * block is in place.
     */
    private void connectedPrinterGoesBusy() throws Exception {
        connectToPrinter();
        ShadowPrinterSocket.send(new byte[] {0x4F});
        await(() -> unread() == 0);
        ShadowPrinterSocket.send("BUSY".getBytes());
        await(() -> client.gotStatus("BUSY"));
    }

    /**
     * BooleanSupplier allows no checked exception, so any exception from unread is rethrown as
     * AssertionError for the await lambdas.
     */
    private static int unread() {
        try {
            return ShadowPrinterSocket.unread();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void printerReplyBecomesStatusText() throws Exception {
        connectToPrinter();
        ShadowPrinterSocket.send("PAPER LOW".getBytes());
        await(() -> client.gotStatus("PAPER LOW"));
        ShadowPrinterSocket.send("LOW".getBytes());
        await(() -> client.statusTexts().size() == 2);
        assertEquals("LOW", client.statusTexts().get(1));
        // Each printer reply becomes a status text, and the latest one is what
        // getPrinterStatusMessage returns.
        assertEquals("LOW", BluetoothPrinter.INSTANCE.getPrinterStatusMessage());
    }

    @Test
    public void disconnectClosesTheLink() throws Exception {
        connectToPrinter();
        send(BtpConsts.DISCONNECT_FROM_PRINTER, null);
        await(() -> client.got(BluetoothPrinter.PRINTER_CONNECTION_CLOSED));
        assertEquals(STATE_NONE, (int) client.states().get(client.states().size() - 1));
        assertEquals(STATE_NONE, BluetoothPrinter.INSTANCE.getState());
    }

    @Test
    public void lostLinkIsReported() throws Exception {
        connectToPrinter();
        ShadowPrinterSocket.dropLink();
        await(() -> client.gotStatus("Printer connection lost"));
        // A dropped link returns the printer to STATE_LISTEN, not STATE_NONE.
        assertEquals(STATE_LISTEN, BluetoothPrinter.INSTANCE.getState());
    }

    @Test
    public void stoppingTheServiceClosesTheLinkAndResetsThePrinter() throws Exception {
        connectToPrinter();
        host.destroy();
        assertFalse(BtpPrintService.isRunning());
        await(() -> client.got(BluetoothPrinter.PRINTER_CONNECTION_CLOSED));
        assertEquals(0, BluetoothPrinter.INSTANCE.getPrinterStatus());

        // The singleton can be initialised again; it is closed here because @After skips a stopped
        // service.
        assertTrue(BluetoothPrinter.INSTANCE.initService(app));
        assertEquals("Bluetooth Printer is initialized OK",
                BluetoothPrinter.INSTANCE.getPrinterStatusMessage());
        BluetoothPrinter.INSTANCE.closeService();
    }

    @Test
    public void debugTraceOnlyWhileOnAndStatusOnRequest() {
        BluetoothPrinter printer = BluetoothPrinter.INSTANCE;
        printer.setDebugService(true);
        printer.getState();
        // logTrace writes the caller's fully qualified class name plus method, e.g.
        // com.melvaren.btp.BluetoothPrinter.getState, hence endsWith.
        assertTrue(ShadowLog.getLogsForTag("BTP").stream()
                .anyMatch(l -> l.msg.endsWith("BluetoothPrinter.getState")));
        printer.setDebugService(false);
        // Cleared after switching off, so any BTP line found below comes from the later calls.
        ShadowLog.clear();
        assertEquals(STATE_NONE, printer.getState());
        assertEquals(1, printer.getPrinterStatus());
        assertEquals("Bluetooth Printer is initialized OK", printer.getPrinterStatusMessage());
        assertTrue(ShadowLog.getLogsForTag("BTP").isEmpty());
    }
}
