/*
 * Checks more PrintCmds commands by their exact bytes in the queue PrintCmd() returns. It also
 * checks that testAllCmds writes the text once for each setting it shows.
 */
package com.melvaren.btp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayOutputStream;

public class PrintCmdsTest {

    @Test
    public void jobQueuesEachCommandInOrder() {
        PrintCmds cmds = new PrintCmds();
        cmds.setFondSizeLarge();
        // printTextLine queues the text with no 0x0A after it, unlike printLineFeed.
        cmds.printTextLine("Tea");
        cmds.setTab();
        cmds.printBarcode("42");
        cmds.getPaperStatus();
        assertArrayEquals(new byte[] {0x1D, 0x21, 0x23, 'T', 'e', 'a', 0x09,
                0x1D, 0x6B, 2, '4', '2', 0x1B, 0x50}, cmds.PrintCmd());
    }

    @Test
    public void barcodeTakesOneToElevenCharactersAndEmptyTextIsRefused() {
        PrintCmds cmds = new PrintCmds();
        assertFalse(cmds.printBarcode(""));
        assertFalse(cmds.printBarcode("123456789012"));
        // One character is the shortest barcode; its length byte 1 follows 0x1D 0x6B.
        assertTrue(cmds.printBarcode("1"));
        assertFalse(cmds.printTextLine(""));
        assertFalse(cmds.printLineFeed(""));
        assertArrayEquals(new byte[] {0x1D, 0x6B, 1, '1'}, cmds.PrintCmd());
    }

    @Test
    public void testAllCmdsShowsEachSettingOnACopyOfTheText() {
        PrintCmds cmds = new PrintCmds();
        assertTrue(cmds.testAllCmds("Ab"));
        byte[] t = {'A', 'b'};
        // The pieces are joined in order, with t, the text, after most settings. {0x1B, 'a', 1}
        // equals setAlignmentCenter's bytes and {0x1B, '@'} equals resetPrinter's (0x1B 0x40).
        byte[][] parts = {t, {0x1B, 'a', 1}, t, {0x1B, 'a', 2}, t, {0x1D, 'D', 0}, {0x1B, 'a', 1},
                t, {0x1D, 'D', 1}, t, {0x1D, 'D', 2}, t, {0x1D, '!', 0x11}, t, {0x1D, '!', 0x22},
                t, {0x1D, '!', 0x23}, t, {0x1D, '!', 0x36}, t, {0x1B, '@'}, t, {0x1B, 'e', 1},
                {0x1B, 'a', 2}, t, {0x1B, '@'}, {0x09}, t, {0x1B, '1'}, {0x1B, 'a', 1}, t,
                {0x1B, 'd', 2}};
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            expected.write(part, 0, part.length);
        }
        assertArrayEquals(expected.toByteArray(), cmds.PrintCmd());
    }
}
