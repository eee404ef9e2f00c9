package edu.zenveza.Common.Utils.String;

/** String helpers. */
public class CommonStringUtils {

    /** The text without any whitespace, the ideographic space U+3000 included. */
    public static java.lang.String skipSpace(java.lang.String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!Character.isWhitespace(c) && !Character.isSpaceChar(c)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
