/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: draws 16-bit pixels
 * of format 4444 (ARGB, 4 bits a channel) through MIDP's Graphics.drawRGB. The manipulation
 * argument is not applied.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x,
            int y, int width, int height, int manipulation, int format) {
        int[] rgb = new int[width * height];
        int i = 0;
        for (int row = 0; row < height; ++row) {
            for (int column = 0; column < width; ++column) {
                int pixel = pixels[offset + row * scanlength + column];
                // Each 4-bit channel n becomes the 8-bit value n * 17, so 0xF gives 0xFF.
                int argb = ((pixel >> 12 & 15) * 17) << 24 | ((pixel >> 8 & 15) * 17) << 16
                        | ((pixel >> 4 & 15) * 17) << 8 | (pixel & 15) * 17;
                rgb[i++] = transparency ? argb : argb | 0xFF000000;
            }
        }
        graphics.drawRGB(rgb, 0, width, x, y, width, height, true);
    }
}
