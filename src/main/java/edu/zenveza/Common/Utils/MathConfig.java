package edu.zenveza.Common.Utils;

/**
 * Where the log files go: DumpMathLog's debug file and DumpMathProcedure's explain file. Null means
 * the default name in the working directory (user.dir).
 */
public class MathConfig {
    public static String mathEduDebugDirectory;
    public static String mathEduDebugFileName;
    public static String mathEduExplainDirectory;
    public static String mathEduExplainFileName;
}
