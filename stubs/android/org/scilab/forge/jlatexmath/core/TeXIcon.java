/*
 * Stand-in for the Android JLaTeXMath port's TeXIcon (called members only); see AjLatexMath. Wraps
 * the served engine's icon and paints it on an Android Canvas.
 */
package org.scilab.forge.jlatexmath.core;

import android.graphics.Canvas;

import ru.noties.jlatexmath.awt.AndroidGraphics2D;

public class TeXIcon {
    private final org.scilab.forge.jlatexmath.TeXIcon icon;

    TeXIcon(org.scilab.forge.jlatexmath.TeXIcon icon) {
        this.icon = icon;
    }

    public int getIconWidth() {
        return icon.getIconWidth();
    }

    public int getIconHeight() {
        return icon.getIconHeight();
    }

    /** The insets are added to the icon's width and height. */
    public void setInsets(Insets insets) {
        icon.setInsets(insets.insets);
    }

    /** Paints the formula with its top-left corner (insets included) at x, y. */
    public void paintIcon(Canvas canvas, int x, int y) {
        AndroidGraphics2D g = new AndroidGraphics2D();
        g.setCanvas(canvas);
        icon.paintIcon(null, g, x, y);
    }
}
