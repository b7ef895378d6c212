package com.melvaren.btp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

/**
 * Turns text and pictures into the printer's image data: one bit a dot, rows of (width + 7) / 8
 * bytes.
 */
public class CieImageFactory {

    /**
     * Dots in one printed line, the widest image the printer takes.
     */
    private static final int PRINTER_WIDTH = 384;

    /**
     * The text laid out with the paint and alignment, wrapped to the printer's width, drawn on a
     * white bitmap as tall as its lines.
     */
    public static Bitmap createMultiLineTextImage(Context context, String text,
            Layout.Alignment alignment, TextPaint paint) {
        StaticLayout layout = StaticLayout.Builder
                .obtain(text, 0, text.length(), paint, PRINTER_WIDTH)
                .setAlignment(alignment).build();
        Bitmap bmp = Bitmap.createBitmap(PRINTER_WIDTH, layout.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.WHITE);
        layout.draw(canvas);
        return bmp;
    }

    /**
     * The decoded image, or null where the file is missing or holds no image.
     */
    public static Bitmap LoadImage(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * A new bitmap of the same size in black and white only: a pixel whose gray level (0 to 255)
     * is at or below threshold is dark and turns black, the others white; invert swaps the two.
     * With onWhite, a pixel is seen as laid over white paper, so transparent pixels count as white.
     */
    public static Bitmap BinarizeImage(Bitmap src, boolean onWhite, boolean invert,
            int threshold) {
        int w = src.getWidth();
        int h = src.getHeight();
        int[] pixels = new int[w * h];
        src.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int gray = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
            if (onWhite) {
                gray = 255 - Color.alpha(p) * (255 - gray) / 255;
            }
            pixels[i] = ((gray <= threshold) != invert) ? Color.BLACK : Color.WHITE;
        }
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    /**
     * The rows of a black and white bitmap top to bottom, (width + 7) / 8 bytes a row, the
     * leftmost pixel in the high bit. A white pixel gives a 1 bit, which the printer prints as a
     * dot; so BinarizeImage with invert on prints the dark pixels.
     */
    public static byte[] getCieImageByteArray(Bitmap bmp) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int rowBytes = (w + 7) / 8;
        int[] pixels = new int[w * h];
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] out = new byte[rowBytes * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (pixels[y * w + x] == Color.WHITE) {
                    out[y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return out;
    }
}
