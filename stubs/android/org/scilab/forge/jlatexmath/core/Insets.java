/* Stand-in for the Android JLaTeXMath port's Insets (called members only); see AjLatexMath. */
package org.scilab.forge.jlatexmath.core;

public class Insets {
    final ru.noties.jlatexmath.awt.Insets insets;

    public Insets(int top, int left, int bottom, int right) {
        insets = new ru.noties.jlatexmath.awt.Insets(top, left, bottom, right);
    }
}
