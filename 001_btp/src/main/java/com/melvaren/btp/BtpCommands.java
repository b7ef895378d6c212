/*
 * Declares seven font size and style options as plain enum constants.
 */
package com.melvaren.btp;

public enum BtpCommands {
	FONT_SIZE_NORMAL,
	FONT_SIZE_DOUBLE_HEIGHT,
	FONT_SIZE_DOUBLE_WIDTH,
	FONT_SIZE_DOUBLE_W_H,
	FONT_STYLE_REGULAR,
	FONT_STYLE_BOLD,
	FONT_KANNADA
    ;
}
