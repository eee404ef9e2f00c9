/*
 * Checks MathLog's level filtering and the file output of DumpMathLog and DumpMathProcedure, each
 * test writing into a fresh TemporaryFolder. Each test first initialises the writer it uses with a
 * folder path ending in a separator and a file name, then logs, flushes with writeLogFile or
 * writeProcedureFile, and reads the file back.
 */
package edu.zenveza.Common.Utils.Log;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.*;

/** MathLog's levels route messages to DumpMathLog / DumpMathProcedure, which write their files. */
public class MathLogTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Decodes as UTF-8, which the Chinese header line in the last test needs.
     */
    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void levelsDecideWhatReachesTheDebugFile() throws Exception {
        DumpMathLog.initLogBuffer(tmp.getRoot().getPath() + File.separator, "debug.txt");
        MathLog.error("error one");        // file level EXPLAIN >= ERROR
        MathLog.info("info one");          // EXPLAIN < INFO: dropped
        MathLog.debug("debug one");        // EXPLAIN < TRIVIAL: dropped, not logged as fatal
        MathLog.warn("warn one", MathLog.MATHLOG_LEVEL_TRIVIAL, MathLog.MATHLOG_LEVEL_WARN);
        MathLog.fatal("fatal one", MathLog.MATHLOG_LEVEL_NONE, MathLog.MATHLOG_LEVEL_INFO); // console only
        // The file holds nothing of the log until writeLogFile, which must report success.
        assertTrue(DumpMathLog.writeLogFile());
        String log = read("debug.txt");
        // Each entry ends with CRLF; error text is written bare and warnings carry a "WARN:"
        // prefix, with nothing between the two.
        assertTrue(log, log.contains("error one\r\nWARN:warn one\r\n"));
        assertFalse(log.contains("info one"));
        assertFalse(log.contains("debug one"));
        assertFalse(log.contains("fatal one"));
    }

    @Test
    public void explainRecordsEachStepOnceAndAppends() throws Exception {
        DumpMathProcedure.initProcedureBuffer(tmp.getRoot().getPath() + File.separator, "explain.txt");
        MathLog.explain("step one", MathLog.MATHLOG_LEVEL_EXPLAIN);
        MathLog.explain("step two");
        assertTrue(DumpMathProcedure.writeProcedureFile());
        // Re-initialising without arguments keeps the earlier path and name, and the second write
        // appends, so the file ends with all three steps in order.
        DumpMathProcedure.initProcedureBuffer();
        DumpMathProcedure.dumpProcedure2File("step three");
        assertTrue(DumpMathProcedure.writeProcedureFile());
        assertEquals("step one\r\nstep two\r\nstep three\r\n", read("explain.txt"));
    }

    @Test
    public void dumpLog2FileWritesHeaderAndLines() throws Exception {
        String path = new File(tmp.getRoot(), "direct.txt").getPath();
        assertTrue(DumpMathLog.dumpLog2File("opened", path));
        assertTrue(DumpMathLog.dumpLog2File("line two", path));
        // The file is closed before reading; it opens with a header line and its last line has no
        // CRLF after it.
        DumpMathLog.closeLogFile();
        String log = read("direct.txt");
        assertTrue(log, log.startsWith("#此文件MathNlp Debug信息：\r\n"));
        assertTrue(log, log.endsWith("\r\nline two"));
    }
}
