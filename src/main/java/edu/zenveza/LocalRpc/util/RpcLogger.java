/*
 * Forwards messages to MathLog with fixed console and file levels. The info flag has no setter, so
 * info messages are always forwarded.
 */
package edu.zenveza.LocalRpc.util;

import edu.zenveza.Common.Utils.Log.MathLog;

public final class RpcLogger {
    private static boolean infoEnabled = true;
    private static int logLevel = MathLog.MATHLOG_LEVEL_WARN;
    private static int fileLogLevel = MathLog.MATHLOG_LEVEL_WARN;

    public static void error(String info){
        MathLog.error(info, logLevel, fileLogLevel);
    }

    public static void info(String info) {
        if (infoEnabled)
            MathLog.info(info, logLevel, fileLogLevel);
    }
}
