/*
 * Stand-in for the Android JLaTeXMath port's TeXFormula with its TeXIconBuilder (called members
 * only); see AjLatexMath. Parsing and layout are done by the served engine
 * (org.scilab.forge.jlatexmath in ru.noties:jlatexmath-android).
 */
package org.scilab.forge.jlatexmath.core;

public class TeXFormula {
    private final org.scilab.forge.jlatexmath.TeXFormula formula;

    private TeXFormula(org.scilab.forge.jlatexmath.TeXFormula formula) {
        this.formula = formula;
    }

    /** Parses as much of the text as is valid TeX ("$…$" switches to math mode). */
    public static TeXFormula getPartialTeXFormula(String text) {
        return new TeXFormula(org.scilab.forge.jlatexmath.TeXFormula.getPartialTeXFormula(text));
    }

    public class TeXIconBuilder {
        private int style;
        private float size;

        public TeXIconBuilder setStyle(int style) {
            this.style = style;
            return this;
        }

        /** Size in dp; the icon is laid out in pixels at the display density given to init. */
        public TeXIconBuilder setSize(float size) {
            this.size = size;
            return this;
        }

        /*
         * The callers pass the wrap width and line spacing as the text size in unit 9. In the
         * served engine unit 9 is the scaled point (1/65536 pt), which would break a formula at
         * every operator, so these three are accepted and not handed on: the callers split a
         * too-wide formula themselves (imageBeyoud).
         */
        public TeXIconBuilder setWidth(int widthUnit, float width, int align) {
            return this;
        }

        public TeXIconBuilder setIsMaxWidth(boolean isMaxWidth) {
            return this;
        }

        public TeXIconBuilder setInterLineSpacing(int unit, float spacing) {
            return this;
        }

        /** Lays the formula out in the colour last given to AjLatexMath.setColor. */
        public TeXIcon build() {
            org.scilab.forge.jlatexmath.TeXFormula.TeXIconBuilder b = formula.new TeXIconBuilder()
                    .setStyle(style)
                    .setSize(size * AjLatexMath.getDensity())
                    .setFGColor(new ru.noties.jlatexmath.awt.Color(AjLatexMath.getColor()));
            return new TeXIcon(b.build());
        }
    }
}
