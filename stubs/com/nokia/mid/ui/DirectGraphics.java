// Stand-in for the Nokia UI API's com.nokia.mid.ui.DirectGraphics, written for this project:
// only what Widget.drawImagePart calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 8192;

    /**
     * Draws img at (x, y) with the given anchor; manipulation 0 draws it as is, FLIP_HORIZONTAL
     * mirrors it left to right.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
