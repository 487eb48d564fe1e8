/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: draws 16-bit pixels
 * of format 4444 (ARGB, 4 bits a channel) through MIDP's Graphics.drawRGB, clipped to the clip
 * rectangle (MicroEmulator's drawRGB throws for pixels off its screen). The manipulation argument
 * is not applied.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {

    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x,
            int y, int width, int height, int manipulation, int format) {
        int left = Math.max(x, graphics.getClipX());
        int top = Math.max(y, graphics.getClipY());
        int right = Math.min(x + width, graphics.getClipX() + graphics.getClipWidth());
        int bottom = Math.min(y + height, graphics.getClipY() + graphics.getClipHeight());
        if (right <= left || bottom <= top) {
            return;
        }
        int[] rgb = new int[(right - left) * (bottom - top)];
        int i = 0;
        for (int row = top - y; row < bottom - y; ++row) {
            for (int column = left - x; column < right - x; ++column) {
                int pixel = pixels[offset + row * scanlength + column];
                // Each 4-bit channel n becomes the 8-bit value n * 17, so 0xF gives 0xFF.
                int argb = ((pixel >> 12 & 15) * 17) << 24 | ((pixel >> 8 & 15) * 17) << 16
                        | ((pixel >> 4 & 15) * 17) << 8 | (pixel & 15) * 17;
                rgb[i++] = transparency ? argb : argb | 0xFF000000;
            }
        }
        graphics.drawRGB(rgb, 0, right - left, left, top, right - left, bottom - top, true);
    }
}
