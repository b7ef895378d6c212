/*
 * Builds a printer command stream by appending bytes to one growing list, then copies that list
 * into an array. Each public method except PrintCmd appends the bytes of a fixed command,
 * optionally followed by caller data. Calls may be made in any order, and the bytes keep the order
 * of the calls. PrintCmd reads the accumulated bytes without removing them, so later calls keep
 * adding to the same stream.
 */
package com.melvaren.btp;

import java.util.ArrayList;
import java.util.List;

public class PrintCmds {

    /**
     * Holds boxed Byte values in call order; nothing in this class ever clears it, so one instance
     * builds one cumulative stream. It is package-visible, so other code in the package can also
     * change it.
     */
    List buffer = new ArrayList();
    /**
     * A single byte appended after the text by printLineFeed(String); the no-argument
     * printLineFeed uses the three-byte LINE_FEED instead.
     */
    private static byte[] BTPC_PRINT_LINE_FEED = new byte[] {0x0a};

    private static byte[] ALIGNMENT_LEFT       = new byte[] { 0x1B, 'a', 0x0};
    private static byte[] ALIGNMENT_CENTER     = new byte[] { 0x1B, 'a', 0x1};
    private static byte[] ALIGNMENT_RIGHT      = new byte[] { 0x1B, 'a', 0x2};

    private static byte[] FOND_SIZE_LOW        =  new byte[] {0x1D, 'D', 0x0};
    private static byte[] FOND_SIZE_NORMAL     =  new byte[] {0x1D, 'D',0x1};
    private static byte[] FOND_SIZE_HIGH       =  new byte[] {0x1D, 'D',0x2};

    private static byte[] LINE_FEED            =  new byte[] {0x1B, 'd',0x1};
    private static byte[] LINE_FEED_2          =  new byte[] {0x1B, 'd',0x2};
    private static byte[] REVERSE_LINE_FEED    =  new byte[] {0x1B, 'e',0x1};

    private static byte[] RESET_PRINTER        =  new byte[] {0x1B, '@'};
    private static byte[] STYLE_FIXEDSYS       =  new byte[] {0x1B, '0'};
    private static byte[] STYLE_COURIER        =  new byte[] {0x1B, '1'};
    private static byte[] STYLE_HINDI          =  new byte[] {0x1B, '2'};

    private static byte[] PRINTER_TEST         =  new byte[] {0x1D, 'A'};

    private static byte[] FOND_SMALL           =  new byte[] {0x1D, '!',0x11};
    private static byte[] FOND_MEDIUM          =  new byte[] {0x1D, '!',0x22};
    private static byte[] FOND_LARGE           =  new byte[] {0x1D, '!', 0x23};
    private static byte[] FOND_XLARGE          =  new byte[] {0x1D, '!', 0x36};

    private static byte[] PRINTER_IMAGE        =  new byte[] {0x1B, '^'};

    private static byte[] TAB                  =  new byte[] {0x09};

    private static byte[] PIMAGE               =  new byte[] {0x1B, '#'};
    private static byte[] BARCODE              =  new byte[] {0x1D, 'k'};

    private static byte[] SAVED_IMAGE          =  new byte[] {0x1B, ','};

    private static byte[] BATTERY_STATUS       =  new byte[] {0x1B, 'y'};
    private static byte[] PLATTEN_STATUS       =  new byte[] {0x1B, 'p'};
    private static byte[] PAPER_STATUS         =  new byte[] {0x1B, 'P'};



    /**
     * Queues only the request bytes and always returns true. This class reads no reply, so any
     * answer must be read by whatever sends the bytes.
     */
    public boolean getBatteryStatus() {
        for (byte i : PrintCmds.BATTERY_STATUS) {
            this.buffer.add(i);
        }
        return true;
    }

    public boolean getPlattenStatus() {
        for (byte i : PrintCmds.PLATTEN_STATUS) {
            this.buffer.add(i);
        }
        return true;
    }

    public boolean getPaperStatus() {
        for (byte i : PrintCmds.PAPER_STATUS) {
            this.buffer.add(i);
        }
        return true;
    }

    public boolean setAlignmentRight() {
        for (byte i : PrintCmds.ALIGNMENT_RIGHT) {
            this.buffer.add(i);
        }
        return true;
    }

    public boolean setAlignmentCenter() {
        for (byte i : PrintCmds.ALIGNMENT_CENTER) {
            this.buffer.add(i);
        }
        return true;
    }

    public boolean setAlignmentLeft() {
        for (byte i : PrintCmds.ALIGNMENT_LEFT) {
            this.buffer.add(i);
        }
        return true;
    }

    public boolean setLowIntensity() {
        for (byte i : PrintCmds.FOND_SIZE_LOW) {
            this.buffer.add(i);
        }
        return true;
    }

    public boolean setNormalIntensity() {
        for (byte i : PrintCmds.FOND_SIZE_NORMAL) {
            this.buffer.add(i);
        }
        return true;
    }

    public boolean setHighIntensity() {
        for (byte i : PrintCmds.FOND_SIZE_HIGH) {
            this.buffer.add(i);
        }
        return true;
    }

    public boolean printLineFeed() {
        for (byte i : PrintCmds.LINE_FEED) {
            this.buffer.add(i);
        }
        return true;
    }

    public boolean printReverseLineFeed() {
        for (byte i : PrintCmds.REVERSE_LINE_FEED) {
            this.buffer.add(i);
        }
        return true;
    }

    public boolean resetPrinter() {
        for (byte i : PrintCmds.RESET_PRINTER) {
            this.buffer.add(i);
        }
        return true;
    }

    public boolean setStyleFixedsys() {
        for (byte i : PrintCmds.STYLE_FIXEDSYS) {
            this.buffer.add(i);
        }
        return true;
    }

    public boolean setStyleCourier() {
        for (byte i : PrintCmds.STYLE_COURIER) {
            this.buffer.add(i);
        }
        return true;
    }

    public boolean setStyleHindi() {
        for (byte i : PrintCmds.STYLE_HINDI) {
            this.buffer.add(i);
        }
        return true;
    }

    public boolean printerTest() {
        for (byte i : PrintCmds.PRINTER_TEST) {
            this.buffer.add(i);
        }
        return true;
    }

    /**
     * Prefixes the caller's bytes with PIMAGE, unlike printImage, which adds no prefix. A null
     * array throws NullPointerException after the prefix has already been appended.
     */
    public boolean printDefaultImage(byte[] data) {
        for (byte i : PrintCmds.PIMAGE) {
            this.buffer.add(i);
        }
        for (byte i : data) {
            this.buffer.add(i);
        }
        return true;
    }

    /**
     * Appends the caller's bytes as they are, with no command prefix, so the data must already
     * carry its own command bytes.
     */
    public boolean printImage(byte[] data) {
        for (byte i : data) {
            this.buffer.add(i);
        }
        return true;
    }

    /**
     * Accepts 1 to 11 characters; any other length returns false and leaves the buffer unchanged.
     * A null argument throws before anything is added.
     */
    public boolean printBarcode(String data) {
        int size = data.length();

        // Logs the character count through DebugLog.logTrace before the range check, so lengths
        // that are rejected are logged too.
        DebugLog.logTrace("length  " + size);
        if(1<= size & size <= 11){
            for (byte i : PrintCmds.BARCODE) {
                this.buffer.add(i);
            }
            // A one-byte length prefix follows the BARCODE bytes, for example "12345" gives 0x1D,
            // 'k', 5, then the five character bytes. getBytes uses the platform default charset.
            this.buffer.add((byte) size);

            for (byte i : data.getBytes()) {
                this.buffer.add(i);
            }

        }
        else
            return false;
        return true;
    }

    /**
     * Appends only the two PRINTER_IMAGE bytes with no data after them. Any image data must come
     * from later calls such as printImage.
     */
    public boolean printerImage() {
        for (byte i : PrintCmds.PRINTER_IMAGE) {
            this.buffer.add(i);
        }
        return true;
    }

    public boolean setTab() {
        for (byte i : PrintCmds.TAB) {
            this.buffer.add(i);
        }
        return true;
    }

    /**
     * The cast keeps only the low 8 bits of index, so 300 (0x12C) becomes 44 (0x2C), and -1
     * becomes 0xFF.
     */
    public boolean printSavedImage(int index){
        for (byte i : PrintCmds.SAVED_IMAGE) {
            this.buffer.add(i);
        }
        this.buffer.add((byte)index);
        return true;
    }

    public boolean setFondSizeMedium() {
        for (byte i : PrintCmds.FOND_MEDIUM) {
            this.buffer.add(i);
        }
        return true;
    }

    public boolean setFondSizeSmall() {
        for (byte i : PrintCmds.FOND_SMALL) {
            this.buffer.add(i);
        }
        return true;
    }

    public boolean setFondSizeLarge() {
        for (byte i : PrintCmds.FOND_LARGE) {
            this.buffer.add(i);
        }
        return true;
    }

    public boolean setFondSizeXLarge() {
        for (byte i : PrintCmds.FOND_XLARGE) {
            this.buffer.add(i);
        }
        return true;
    }

    /**
     * This overload ends the text with the single byte 0x0a rather than the LINE_FEED command used
     * by printLineFeed().
     */
    public boolean printLineFeed(String data) {
        int size = data.length();
        // An empty string returns false before anything is appended, so no bare newline is ever
        // added.
        if(0 >= size){
            DebugLog.logTrace("return false");
            return false;
        }
        // Its return value is ignored because the empty case has already been rejected above.
        printTextLine(data);
        for (byte i : PrintCmds.BTPC_PRINT_LINE_FEED) {
            this.buffer.add(i);
        }

        return true;
    }



    /**
     * Appends the text with no terminator, so consecutive calls run together on one line. An empty
     * string returns false and appends nothing.
     */
    public boolean printTextLine(String data) {
        int size = data.length();
        if(0 >= size)
            return false;
        for (byte i : data.getBytes()) {
            this.buffer.add(i);
        }
        return true;
    }

    /**
     * Encodes the text once and appends it fourteen times, with command bytes between the copies,
     * ending with LINE_FEED_2. Each group of command bytes comes after a copy of the text, so it
     * affects the copies that follow it. An empty string is not rejected: only the command bytes
     * are added, and the method always returns true.
     */
    public boolean testAllCmds(String data) {
        byte[] text = data.getBytes();


        for(byte i1 : text){
            this.buffer.add(i1);
        }
        for(byte i1 : PrintCmds.ALIGNMENT_CENTER){
            this.buffer.add(i1);
        }

        for(byte i2 : text){
            this.buffer.add(i2);
        }
        for(byte i2 : PrintCmds.ALIGNMENT_RIGHT){
            this.buffer.add(i2);
        }


        for(byte i2 : text){
            this.buffer.add(i2);
        }

        for(byte i3 : PrintCmds.FOND_SIZE_LOW){
            this.buffer.add(i3);
        }

        for(byte i3 : PrintCmds.ALIGNMENT_CENTER){
            this.buffer.add(i3);
        }

        for(byte i2 : text){
            this.buffer.add(i2);
        }
        for(byte i2 : PrintCmds.FOND_SIZE_NORMAL){
            this.buffer.add(i2);
        }

        for(byte i2 : text){
            this.buffer.add(i2);
        }
        for(byte i2 : PrintCmds.FOND_SIZE_HIGH){
            this.buffer.add(i2);
        }

        for(byte i2 : text){
            this.buffer.add(i2);
        }
        for(byte i2 : PrintCmds.FOND_SMALL){
            this.buffer.add(i2);
        }
        for(byte i2 : text){
            this.buffer.add(i2);
        }
        for(byte i2 : PrintCmds.FOND_MEDIUM){
            this.buffer.add(i2);
        }
        for(byte i2 : text){
            this.buffer.add(i2);
        }
        for(byte i2 : PrintCmds.FOND_LARGE){
            this.buffer.add(i2);
        }
        for(byte i2 : text){
            this.buffer.add(i2);
        }
        for(byte i2 : PrintCmds.FOND_XLARGE){
            this.buffer.add(i2);
        }
        for(byte i2 : text){
            this.buffer.add(i2);
        }
        // RESET_PRINTER is added twice in this sequence, so the copies that come after each reset
        // are printed without the formatting set before it.
        for(byte i2 : PrintCmds.RESET_PRINTER){
            this.buffer.add(i2);
        }
        for(byte i2 : text){
            this.buffer.add(i2);
        }
        for(byte i2 : PrintCmds.REVERSE_LINE_FEED){
            this.buffer.add(i2);
        }
        for(byte i2 : PrintCmds.ALIGNMENT_RIGHT){
            this.buffer.add(i2);
        }
        for(byte i2 : text){
            this.buffer.add(i2);
        }
        for(byte i2 : PrintCmds.RESET_PRINTER){
            this.buffer.add(i2);
        }
        for(byte i2 : PrintCmds.TAB){
            this.buffer.add(i2);
        }
        for(byte i2 : text){
            this.buffer.add(i2);
        }
        for(byte i2 : PrintCmds.STYLE_COURIER){
            this.buffer.add(i2);
        }
        for(byte i2 : PrintCmds.ALIGNMENT_CENTER){
            this.buffer.add(i2);
        }
        for(byte i2 : text){
            this.buffer.add(i2);
        }
        for(byte i2 : PrintCmds.LINE_FEED_2){
            this.buffer.add(i2);
        }
        return true;

    }

    /**
     * Each call copies the whole buffer since construction, so a second call repeats every byte
     * from the first call plus anything added since. An empty buffer gives a zero-length array.
     */
    public byte[] PrintCmd()
    {
        byte[] command = new byte[buffer.size()];
        for(int i=0; i<buffer.size(); i++)
            command[i] = ((Byte)buffer.get(i));
        return command;
    }
}
