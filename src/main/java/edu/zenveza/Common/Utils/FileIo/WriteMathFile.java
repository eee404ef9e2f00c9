package edu.zenveza.Common.Utils.FileIo;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/** Writes text files in UTF-8; false when the file cannot be written. */
public class WriteMathFile {

    /** Replaces the file's content with text. */
    public boolean writeMathFile(String path, String text) {
        return write(path, text, false);
    }

    /** Adds text at the end of the file, creating it if needed. */
    public boolean appendMathFile(String path, String text) {
        return write(path, text, true);
    }

    private boolean write(String path, String text, boolean append) {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(path, append), StandardCharsets.UTF_8)) {
            writer.write(text);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
