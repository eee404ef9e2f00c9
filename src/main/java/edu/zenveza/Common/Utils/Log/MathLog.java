/*
 * Filters messages by level and sends each to the console, to DumpMathLog's in-memory buffer, to
 * both, or nowhere. Each level method compares its own fixed level against a file threshold and a
 * console threshold, and a message reaches a target only when that threshold is at least the
 * level. The one-argument forms use file threshold EXPLAIN and console NONE, so fatal, error, warn
 * and explain reach the file buffer, while info and debug are dropped. explain also copies every
 * message into DumpMathProcedure whatever the thresholds.
 */
package edu.zenveza.Common.Utils.Log;

public class MathLog {
	//日志级别与输出目标
    public static int MATHLOG_LEVEL_NONE =0;
    public static int MATHLOG_LEVEL_FATAL =1;
    public static int MATHLOG_LEVEL_ERROR =2;
    public static int MATHLOG_LEVEL_WARN =3;
    public static int MATHLOG_LEVEL_EXPLAIN =4;
    public static int MATHLOG_LEVEL_INFO =5;
    public static int MATHLOG_LEVEL_TRIVIAL =6;
    
    /**
     * These target codes are read only by routeLogMessage; TARGET_NULL matches none of its
     * branches, so the message is discarded.
     */
    public static int MATHLOG_TARGET_FILE =1;
	public static int MATHLOG_TARGET_CONSOLEFILE =2;
	public static int MATHLOG_TARGET_CONSOLE =3;
	public static int MATHLOG_TARGET_NULL =4;

	/**
	 * 标准静态方法
	 * @param str
	 */
	public static void fatal(String str){
		//对于整个求解过程，fatal的信息，总会在某处显示
		fatal(str,MATHLOG_LEVEL_EXPLAIN,MATHLOG_LEVEL_NONE);
	}
	/**
	 * The single level applies to the file only; the console threshold stays NONE.
	 */
	public static void fatal(String str,int debug_Level){
		fatal(str,debug_Level,MATHLOG_LEVEL_NONE);
	}
	public static void fatal(String str,int fileDebugLevel,int consoleDebugLevel){
		int aimLevel =MATHLOG_LEVEL_FATAL;
		// For example, fatal(str, 4, 1) passes both checks against FATAL (1), so the message is
		// printed and buffered; fatal(str, 0, 0) does nothing.
		if (fileDebugLevel>=aimLevel && consoleDebugLevel>=aimLevel) {
			MathLog.routeLogMessage(str, MATHLOG_TARGET_CONSOLEFILE);
		} else {
			if (fileDebugLevel>=aimLevel) {
				MathLog.routeLogMessage(str, MATHLOG_TARGET_FILE);
				
			} else if(consoleDebugLevel>=aimLevel){
				MathLog.routeLogMessage(str, MATHLOG_TARGET_CONSOLE);
			}
		}
	}

	/**
	 * 标准静态方法
	 * @param str
	 */
	public static void error(String str){
		//对于整个求解过程，error的信息，总会在某处显示
		error(str,MATHLOG_LEVEL_EXPLAIN,MATHLOG_LEVEL_NONE);
	}
	public static void error(String str,int debug_Level){
		error(str,debug_Level,MATHLOG_LEVEL_NONE);
	}
	public static void error(String str,int fileDebugLevel,int consoleDebugLevel){
		int aimLevel =MATHLOG_LEVEL_ERROR;
		if (fileDebugLevel>=aimLevel && consoleDebugLevel>=aimLevel) {
			MathLog.routeLogMessage(str, MATHLOG_TARGET_CONSOLEFILE);
		} else {
			if (fileDebugLevel>=aimLevel) {
				MathLog.routeLogMessage(str, MATHLOG_TARGET_FILE);
				
			} else if(consoleDebugLevel>=aimLevel){
				MathLog.routeLogMessage(str, MATHLOG_TARGET_CONSOLE);
			}
		}
	}

	
	/**
	 * 标准静态方法
	 * @param str
	 */
	public static void warn(String str){
		warn(str,MATHLOG_LEVEL_EXPLAIN,MATHLOG_LEVEL_NONE);
	}
	public static void warn(String str,int debug_Level){
		warn(str,debug_Level,MATHLOG_LEVEL_NONE);
	}
	public static void warn(String str,int fileDebugLevel,int consoleDebugLevel){
		int aimLevel =MATHLOG_LEVEL_WARN;
		if (fileDebugLevel>=aimLevel && consoleDebugLevel>=aimLevel) {
			// The WARN: prefix is added only on the console paths; the file-only path stores the
			// bare text.
			MathLog.routeLogMessage("WARN:"+str, MATHLOG_TARGET_CONSOLEFILE);
		} else {
			if (fileDebugLevel>=aimLevel) {
				MathLog.routeLogMessage(str, MATHLOG_TARGET_FILE);
				
			} else if(consoleDebugLevel>=aimLevel){
				MathLog.routeLogMessage("WARN:"+str, MATHLOG_TARGET_CONSOLE);
			}
		}
	}
	
	
	/**
	 * 标准静态方法
	 * @param str
	 */
	public static void explain(String str){
		explain(str,MATHLOG_LEVEL_EXPLAIN,MATHLOG_LEVEL_NONE);
	}
	public static void explain(String str,int debug_Level){
		explain(str,debug_Level,MATHLOG_LEVEL_NONE);
	}
	public static void explain(String str,int fileDebugLevel,int consoleDebugLevel){
		int aimLevel =MATHLOG_LEVEL_EXPLAIN;
		if (fileDebugLevel>=aimLevel && consoleDebugLevel>=aimLevel) {
			MathLog.routeLogMessage(str, MATHLOG_TARGET_CONSOLEFILE);
		} else {
			if (fileDebugLevel>=aimLevel) {
				MathLog.routeLogMessage(str, MATHLOG_TARGET_FILE);
				
			} else if(consoleDebugLevel>=aimLevel){
				MathLog.routeLogMessage(str, MATHLOG_TARGET_CONSOLE);
			}
		}
		// Runs after the level checks and ignores them, so explanation text is collected even when
		// both thresholds are NONE.
		DumpMathProcedure.dumpProcedure2File(str);
	}
	
	
	/**
	 * 标准静态方法
	 * @param str
	 */
	public static void info(String str){
		// The file threshold EXPLAIN is 4, below INFO's 5, so a call with only the message is
		// dropped.
		info(str,MATHLOG_LEVEL_EXPLAIN,MATHLOG_LEVEL_NONE);
	}
	public static void info(String str,int debug_Level){
		info(str,debug_Level,MATHLOG_LEVEL_NONE);
	}
	public static void info(String str,int fileDebugLevel,int consoleDebugLevel){
		int aimLevel =MATHLOG_LEVEL_INFO;
		if (fileDebugLevel>=aimLevel && consoleDebugLevel>=aimLevel) {
			MathLog.routeLogMessage(str, MATHLOG_TARGET_CONSOLEFILE);
		} else {
			if (fileDebugLevel>=aimLevel) {
				MathLog.routeLogMessage(str, MATHLOG_TARGET_FILE);
				
			} else if(consoleDebugLevel>=aimLevel){
				MathLog.routeLogMessage(str, MATHLOG_TARGET_CONSOLE);
			}
		}
	}
	
	/**
	 * 标准静态方法
	 * @param str
	 */
	public static void debug(String str){
		debug(str,MATHLOG_LEVEL_EXPLAIN,MATHLOG_LEVEL_NONE);
	}
	public static void debug(String str,int debug_Level){
		debug(str,debug_Level,MATHLOG_LEVEL_NONE);
	}
	public static void debug(String str,int fileDebugLevel,int consoleDebugLevel){
		// Checked against TRIVIAL (6), the highest level, so it passes only when a threshold is 6
		// or more; the one-argument form never outputs anything.
		int aimLevel =MATHLOG_LEVEL_TRIVIAL;
		if (fileDebugLevel>=aimLevel && consoleDebugLevel>=aimLevel) {
			MathLog.routeLogMessage(str, MATHLOG_TARGET_CONSOLEFILE);
		} else {
			if (fileDebugLevel>=aimLevel) {
				MathLog.routeLogMessage(str, MATHLOG_TARGET_FILE);
				
			} else if(consoleDebugLevel>=aimLevel){
				MathLog.routeLogMessage(str, MATHLOG_TARGET_CONSOLE);
			}
		}
	}
	
	/**
	 * True when the file threshold is EXPLAIN or above: 4 or 5 gives true, 3 gives false.
	 */
	public static boolean isDumpExplainFile(int fileLevel){
		int explainLevel =MATHLOG_LEVEL_EXPLAIN;
		if (fileLevel>=explainLevel) {
			return true;
		}
		return false;
	}
	/**
	 * Only a threshold of TRIVIAL (6) or above gives true.
	 */
	public static boolean isDumpDebugFile(int fileLevel){
		int debugLevel =MATHLOG_LEVEL_TRIVIAL;
		if (fileLevel>=debugLevel) {
			return true;
		}
		return false;
	}
	/**
	 * 按输出目标分发日志信息
	 * @param str
	 * @param target
	 */
	private static void routeLogMessage(String str, int target){
		//文件目标的信息暂时在内存中保存，最后统一保存！
	  if (target==MATHLOG_TARGET_FILE) {
			// File-bound messages are only appended to DumpMathLog's string here; they reach disk
			// when DumpMathLog.writeLogFile is called.
			DumpMathLog.dumpLog2File(str);
		} else if(target==MATHLOG_TARGET_CONSOLEFILE){
			//打印输出调试信息：
		  System.out.println(str);
		  DumpMathLog.dumpLog2File(str);
		} else if(target==MATHLOG_TARGET_CONSOLE){
			//仅向控制台输出信息
		  System.out.println(str);
		}
	}
	
	
}
