package edu.zenveza.Common.Utils.Image;

/** A rectangle of image coordinates (java.awt.Rectangle is not on Android). */
public class MathRectangle {
    public int x;
    public int y;
    public int width;
    public int height;
}
