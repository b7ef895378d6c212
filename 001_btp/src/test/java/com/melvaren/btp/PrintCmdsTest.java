/*
 * Checks that PrintCmds queues each command's bytes in call order, that PrintCmd() returns them,
 * and that refused calls queue nothing.
 */
package com.melvaren.btp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PrintCmdsTest {

    @Test
    public void jobQueuesEachCommandInOrder() {
        PrintCmds cmds = new PrintCmds();
        cmds.resetPrinter();
        cmds.setAlignmentCenter();
        cmds.printLineFeed("Tea");
        cmds.printBarcode("42");
        // Only the low byte is sent: 257 is 0x101, so 1.
        cmds.printSavedImage(257);
        cmds.printLineFeed();
        // printLineFeed with text gives the text then 0x0A; without text, 0x1B 0x64 0x01.
        assertArrayEquals(new byte[] {0x1B, 0x40, 0x1B, 0x61, 0x01, 'T', 'e', 'a', 0x0A,
                0x1D, 0x6B, 2, '4', '2', 0x1B, 0x2C, 1, 0x1B, 0x64, 0x01}, cmds.PrintCmd());
    }

    @Test
    public void barcodeTakesOneToElevenCharactersAndEmptyTextIsRefused() {
        PrintCmds cmds = new PrintCmds();
        assertFalse(cmds.printBarcode(""));
        // Eleven characters is the longest barcode taken; twelve is refused.
        assertFalse(cmds.printBarcode("123456789012"));
        assertTrue(cmds.printBarcode("12345678901"));
        assertFalse(cmds.printTextLine(""));
        assertFalse(cmds.printLineFeed(""));
        assertArrayEquals(new byte[] {0x1D, 0x6B, 11, '1', '2', '3', '4', '5', '6', '7', '8', '9',
                '0', '1'}, cmds.PrintCmd());
    }
}
