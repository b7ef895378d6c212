/*
 * Builds a printer command stream in memory. Each public method appends a fixed byte sequence to
 * one shared list, sometimes followed by caller data, and PrintCmd copies everything gathered so
 * far into a byte array. Bytes keep the order of the calls, so settings such as alignment or font
 * size must be appended before the text they should affect. Nothing is sent or read here, and the
 * list is never cleared, so one instance holds a single growing command sequence.
 */
package com.melvaren.btp;

import java.util.ArrayList;
import java.util.List;

public class PrintCmds {

    /**
     * Shared buffer that every method appends to. Boxing each byte in a List lets it grow without
     * tracking a size, and PrintCmd unboxes it at the end.
     */
    List < Byte > myBytes = new ArrayList< >();

    /**
     * Single-byte feed appended after text by printLineFeed(String). It is distinct from the
     * three-byte LINE_FEED used by printLineFeed().
     */
    private static byte[] BTPC_PRINT_LINE_FEED = new byte[]{0x0A};

    private static byte[] ALIGNMENT_LEFT = new byte[]{0x1B, 0x61, 0x00};
    private static byte[] ALIGNMENT_CENTER = new byte[]{0x1B, 0x61, 0x01};
    private static byte[] ALIGNMENT_RIGHT = new byte[]{0x1B, 0x61, 0x02};

    private static byte[] FOND_SIZE_LOW = new byte[]{0x1D, 0x44, 0x00};
    private static byte[] FOND_SIZE_NORMAL = new byte[]{0x1D, 0x44, 0x01};
    private static byte[] FOND_SIZE_HIGH = new byte[]{0x1D, 0x44, 0x02};

    private static byte[] LINE_FEED = new byte[]{0x1B, 0x64, 0x01};
    private static byte[] LINE_FEED_2 = new byte[]{0x1B, 0x64, 0x02};
    private static byte[] REVERSE_LINE_FEED = new byte[]{0x1B, 0x65, 0x01};
    private static byte[] RESET_PRINTER = new byte[]{0x1B, 0x40};
    private static byte[] STYLE_FIXEDSYS = new byte[]{0x1B, 0x30};
    private static byte[] STYLE_COURIER = new byte[]{0x1B, 0x31};
    private static byte[] STYLE_HINDI = new byte[]{0x1B, 0x32};
    private static byte[] PRINTER_TEST = new byte[]{0x1D, 0x41};
    private static byte[] FOND_SMALL = new byte[]{0x1D, 0x21, 0x11};
    private static byte[] FOND_MEDIUM = new byte[]{0x1D, 0x21, 0x22};
    private static byte[] FOND_LARGE = new byte[]{0x1D, 0x21, 0x23};
    private static byte[] FOND_XLARGE = new byte[]{0x1D, 0x21, 0x36};
    private static byte[] PRINTER_IMAGE = new byte[]{0x1B, 0x5E};
    private static byte[] TAB = new byte[]{0x09};

    private static byte[] PIMAGE = new byte[]{0x1B, 0x23};
    private static byte[] BARCODE = new byte[]{0x1D, 0x6B};
     private static byte[] SAVED_IMAGE = new byte[]{0x1B, 0x2C};
    private static byte[] BATTERY_STATUS = new byte[]{0x1B, 0x79};
    private static byte[] PLATTEN_STATUS = new byte[]{0x1B, 0x70};
    private static byte[] PAPER_STATUS = new byte[]{0x1B, 0x50};

    /**
     * Appends only the request bytes and reads no reply. Like the other fixed-sequence methods, it
     * always returns true.
     */
    public boolean getBatteryStatus() {

        for (byte b : BATTERY_STATUS) {
            myBytes.add(b);
        }

        return true;
    }

    public boolean getPlattenStatus() {

        for (byte b : PLATTEN_STATUS) {
            myBytes.add(b);
        }

        return true;
    }

    public boolean getPaperStatus() {

        for (byte b : PAPER_STATUS) {
            myBytes.add(b);
        }

        return true;
    }

    public boolean setAlignmentRight() {

        for (byte b : ALIGNMENT_RIGHT) {
            myBytes.add(b);
        }

        return true;
    }

    public boolean setAlignmentCenter() {

        for (byte b : ALIGNMENT_CENTER) {
            myBytes.add(b);
        }

        return true;
    }

    public boolean setAlignmentLeft() {

        for (byte b : ALIGNMENT_LEFT) {
            myBytes.add(b);
        }

        return true;
    }

    public boolean setLowIntensity() {

        for (byte b : FOND_SIZE_LOW) {
            myBytes.add(b);
        }

        return true;
    }

    public boolean setNormalIntensity() {

        for (byte b : FOND_SIZE_NORMAL) {
            myBytes.add(b);
        }

        return true;
    }

    public boolean setHighIntensity() {

        for (byte b : FOND_SIZE_HIGH) {
            myBytes.add(b);
        }

        return true;
    }

    public boolean printLineFeed() {

        for (byte b : LINE_FEED) {
            myBytes.add(b);
        }

        return true;
    }

    public boolean printReverseLineFeed() {

        for (byte b : REVERSE_LINE_FEED) {
            myBytes.add(b);
        }

        return true;
    }

    public boolean resetPrinter() {

        for (byte b : RESET_PRINTER) {
            myBytes.add(b);
        }

        return true;
    }

    public boolean setStyleFixedsys() {

        for (byte b : STYLE_FIXEDSYS) {
            myBytes.add(b);
        }

        return true;
    }

    public boolean setStyleCourier() {

        for (byte b : STYLE_COURIER) {
            myBytes.add(b);
        }

        return true;
    }

    public boolean setStyleHindi() {

        for (byte b : STYLE_HINDI) {
            myBytes.add(b);
        }

        return true;
    }

    public boolean printerTest() {

        for (byte b : PRINTER_TEST) {
            myBytes.add(b);
        }

        return true;
    }

    /**
     * Prefixes the caller's image bytes with PIMAGE, whereas printImage appends the same data with
     * no prefix. A null array throws NullPointerException after the prefix has already been
     * appended.
     */
    public boolean printDefaultImage(byte[] image) {

        for (byte b : PIMAGE) {
            myBytes.add(b);
        }

        for (byte b : image) {
            myBytes.add(b);
        }

        return true;
    }

    public boolean printImage(byte[] image) {

        for (byte b : image) {
            myBytes.add(b);
        }

        return true;
    }

    /**
     * Returns false and appends nothing for empty or over-long text, such as 12 characters. For
     * "12345" it appends the two BARCODE bytes, the length byte 5 and the five character bytes,
     * eight bytes in all. A null txt throws NullPointerException.
     */
    public boolean printBarcode(String txt) {

        int length = txt.length();
        DebugLog.logTrace("length  " + length);
        // barcode data of 1 to 11 characters, sent after the command and a length byte
        if (1 <= length & length <= 11) {

            for (byte b : BARCODE) {
                myBytes.add(b);
            }
            // The cast loses nothing here because length is at most 11.
            myBytes.add((byte) length);

            for (byte b : txt.getBytes()) {
                myBytes.add(b);
            }

            return true;
        } else {

            return false;

        }

    }

    public boolean printerImage() {

        for (byte b : PRINTER_IMAGE) {
            myBytes.add(b);
        }

        return true;
    }

    public boolean setTab() {

        for (byte b : TAB) {
            myBytes.add(b);
        }

        return true;
    }

    /**
     * The index is cast to a byte, which keeps only its low eight bits, so 300 is sent as 44 and
     * -1 as 0xFF.
     */
    public boolean printSavedImage(int index) {

        for (byte b : SAVED_IMAGE) {
            myBytes.add(b);
        }

        myBytes.add((byte) index);


        return true;
    }

    public boolean setFondSizeMedium() {

        for (byte b : FOND_MEDIUM) {
            myBytes.add(b);
        }

        return true;
    }
    public boolean setFondSizeSmall() {

        for (byte b : FOND_SMALL) {
            myBytes.add(b);
        }

        return true;
    }
        public boolean setFondSizeLarge() {

        for (byte b : FOND_LARGE) {
            myBytes.add(b);
        }

        return true;
    }
        public boolean setFondSizeXLarge() {

        for (byte b : FOND_XLARGE) {
            myBytes.add(b);
        }

        return true;
    }


    /**
     * Empty text returns false and appends nothing. Otherwise the text goes through printTextLine,
     * whose result can be ignored because the text is known to be non-empty, and one 0x0A byte
     * follows it.
     */
    public boolean printLineFeed(String txt) {
        if (txt.length() <= 0) {
            DebugLog.logTrace("return false");
            return false;
        } else {
            printTextLine(txt);
            for (byte b : BTPC_PRINT_LINE_FEED) {
                myBytes.add(b);
            }
            return true;
        }

    }

    /**
     * Appends the text encoded with the platform default charset by String.getBytes(). An empty
     * string returns false, and a null one throws NullPointerException.
     */
    public boolean printTextLine(String txt) {
        if (txt.length() <= 0) {
            return false;
        } else {
            for (byte b : txt.getBytes()) {
                myBytes.add(b);
            }
            return true;
        }

    }

    /**
     * Copies the buffer in order without clearing it, so a second call returns the earlier
     * commands again plus any added since.
     */
    public byte[] PrintCmd() {
        byte[] cmdbyte = new byte[myBytes.size()];
        for (int x = 0; x < myBytes.size(); x++) {
            cmdbyte[x] = myBytes.get(x);
        }
        return cmdbyte;
    }

}
