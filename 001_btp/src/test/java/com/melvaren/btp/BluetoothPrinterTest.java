/*
 * Runs the text and image print calls on the shared BluetoothPrinter.INSTANCE and compares the
 * exact bytes ShadowPrinterSocket received. Each test starts connected, because the @Before hands
 * the Client messenger to initService and waits for STATE_CONNECTED. The @After closes the service
 * so the singleton carries no link into the next test. Expected image data is built by hand: two
 * command bytes, the width (high byte first), the height (high byte first), then the rows from
 * getCieImageByteArray, where a set bit is a printed dot.
 */
package com.melvaren.btp;

import static com.melvaren.btp.Client.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * The image jobs, as an app runs them on BluetoothPrinter.INSTANCE directly.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothPrinterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final BluetoothPrinter printer = BluetoothPrinter.INSTANCE;
    private final Client client = new Client();

    @Before
    public void connect() throws Exception {
        // The shadow adapter must be enabled; with it off, the connect below fails the link.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        printer.initService(RuntimeEnvironment.getApplication(), client.messenger);
        printer.connectToPrinter(ShadowPrinterSocket.ADDRESS);
        await(() -> client.gotState(BluetoothPrinter.STATE_CONNECTED));
    }

    @After
    public void close() {
        // INSTANCE is static, so a link left open here would still be open in the next test.
        printer.closeService();
    }

    /** A 16 x 8 picture: black on the left half, white on the right. */
    private String halfDarkPng() throws Exception {
        // Left 8 columns black, right 8 white; BinarizeImage reads them as gray 0 and gray 255.
        Bitmap bmp = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                bmp.setPixel(x, y, Color.BLACK);
            }
        }
        File file = folder.newFile("half.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /**
     * Writes the header, then the same row once for each of the given rows.
     */
    private static byte[] join(byte[] header, byte[] row, int rows) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header, 0, header.length);
        for (int i = 0; i < rows; i++) {
            out.write(row, 0, row.length);
        }
        return out.toByteArray();
    }

    @Test
    public void textIsPrintedAsTheDotsOfItsGlyphs() {
        assertTrue(printer.printUnicodeText("Bill ಕನ್ನಡ 42"));
        byte[] out = ShadowPrinterSocket.received();
        // The height depends on how tall the laid-out text comes out, so it is read back from
        // bytes 4 and 5.
        int h = ((out[4] & 0xFF) << 8) | (out[5] & 0xFF);
        // 0x01, 0x80 is a width of 384 dots (PRINTER_WIDTH), so each row is 48 bytes; for h = 30
        // the job is 6 + 48 * 30 = 1446 bytes.
        assertArrayEquals(new byte[] {0x1B, 0x2A, 0x01, (byte) 0x80}, Arrays.copyOf(out, 4));
        assertTrue(h > 20);
        assertEquals(6 + 48 * h, out.length);
        int dots = 0;
        for (int row = 0; row < h; row++) {
            // the paper right of the short line stays blank
            assertEquals(0, out[6 + row * 48 + 47]);
            for (int i = 0; i < 48; i++) {
                dots += Integer.bitCount(out[6 + row * 48 + i] & 0xFF);
            }
        }
        // Counting set bits shows the glyphs were drawn, not just a blank image of the right size.
        assertTrue(dots > 100);
    }

    @Test
    public void textIsRefusedWhenEmptyOrNotConnected() {
        assertFalse(printer.printUnicodeText(""));
        await(() -> client.gotStatus("No text to print"));
        printer.disconnectFromPrinter();
        assertFalse(printer.printUnicodeText("Bill"));
        assertFalse(printer.printDirect(8, 8, new byte[8]));
        assertFalse(printer.saveImage(8, 8, new byte[8], 1));
        // Each of the three refused calls posts its own not-connected status.
        await(() -> client.statusTexts().stream()
                .filter("Not connected to any bluetooth printer"::equals).count() == 3);
        assertEquals(0, ShadowPrinterSocket.received().length);
    }

    @Test
    public void pictureFilePrintsItsDarkPixelsOrTheirNegative() throws Exception {
        String file = halfDarkPng();
        byte[] header = {0x1B, 0x2A, 0x00, 0x10, 0x00, 0x08};
        // Left half: gray 0 is at or below 128, so dark. Inverted it turns white, and each white
        // pixel is a 1 bit, giving 0xFF 0x00 a row.
        assertTrue(printer.printDirect(file, true, 128));
        byte[] dark = join(header, new byte[] {(byte) 0xFF, 0x00}, 8);
        assertArrayEquals(dark, ShadowPrinterSocket.received());
        await(() -> client.statusTexts().equals(Arrays.asList(
                "Bluetooth Printer is initialized OK", "Printing...", "Print Completed")));

        assertTrue(printer.printDirect(file, false, 128));
        byte[] negative = join(header, new byte[] {0x00, (byte) 0xFF}, 8);
        byte[] out = ShadowPrinterSocket.received();
        // received() still holds the first job, so only the bytes after it are compared.
        assertArrayEquals(negative, Arrays.copyOfRange(out, dark.length, out.length));
    }

    @Test
    public void transparentPixelsOfABitmapStayBlank() {
        // A new ARGB_8888 bitmap starts fully transparent; only the left 4 columns are painted
        // black.
        Bitmap bmp = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 4; x++) {
                bmp.setPixel(x, y, Color.BLACK);
            }
        }
        assertTrue(printer.printDirect(bmp, true, 128));
        // Matches BinarizeImage with onWhite and invert on. A transparent pixel has alpha 0, so
        // its gray is 255 - 0 * (255 - 0) / 255 = 255 and it is not dark. The 4 black pixels give
        // 0xF0.
        assertArrayEquals(join(new byte[] {0x1B, 0x2A, 0x00, 0x08, 0x00, 0x08},
                new byte[] {(byte) 0xF0}, 8), ShadowPrinterSocket.received());
    }

    @Test
    public void logoIsStoredUnderItsNumber() throws Exception {
        assertTrue(printer.saveImage(halfDarkPng(), true, 128, 5));
        // The stored image goes out under 0x1B 0x2B, with the number 5 and two zero bytes after
        // its width and height.
        assertArrayEquals(join(new byte[] {0x1B, 0x2B, 0x00, 0x10, 0x00, 0x08, 0x05, 0x00, 0x00},
                new byte[] {(byte) 0xFF, 0x00}, 8), ShadowPrinterSocket.received());
    }

    @Test
    public void logoOfBadSizeOrMissingImageIsRefused() {
        // Each buffer matches its own rows (2 × 8, 49 × 8, 0, 2 × 7), so only the size decides: 12
        // and 7 are not multiples of 8, and 392 is over 384.
        assertFalse(printer.saveImage(12, 8, new byte[16], 1));
        assertFalse(printer.saveImage(392, 8, new byte[49 * 8], 1));
        assertFalse(printer.saveImage(0, 8, new byte[0], 1));
        assertFalse(printer.saveImage(16, 7, new byte[14], 1));
        String missing = new File(folder.getRoot(), "missing.png").getPath();
        // BitmapFactory.decodeFile gives null for a missing file; both calls must refuse it and
        // send nothing.
        assertFalse(printer.saveImage(missing, true, 128, 1));
        assertFalse(printer.printDirect(missing, true, 128));
        assertEquals(0, ShadowPrinterSocket.received().length);
    }
}
