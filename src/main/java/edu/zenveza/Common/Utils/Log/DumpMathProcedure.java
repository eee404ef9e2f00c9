/*
 * Gathers the explanation text that MathLog.explain produces into one static string, then appends
 * it to a file whose directory and name come from MathConfig, falling back to user.dir and a fixed
 * default name. Unlike the debug buffer, it adds no timestamp header, and a null buffer is treated
 * as empty when new text arrives.
 */
package edu.zenveza.Common.Utils.Log;

import edu.zenveza.Common.Utils.FileIo.WriteMathFile;
import edu.zenveza.Common.Utils.MathConfig;

import java.io.File;

public class DumpMathProcedure {
	 /**
	  * Empty at start and null after either init method; only null makes writeProcedureFile skip
	  * the file.
	  */
	 public static String mathEduProcedureExplainBuffer = "";
	 
    public DumpMathProcedure() {
	}
    
	/**
	 * @category 初始化日志系统，这两个应该在初始化时候赋值！
	 * @param DirectoryName
	 * @param fileName
	 */
	 public static void initProcedureBuffer(String DirectoryName, String fileName) {
	    MathConfig.mathEduExplainDirectory =DirectoryName;
	    MathConfig.mathEduExplainFileName =fileName;
	    // Setting null rather than an empty string makes writeProcedureFile return without
	    // touching the file until some text is added.
	    DumpMathProcedure.mathEduProcedureExplainBuffer =null;
	 }
	 
	 public static void initProcedureBuffer() {
			DumpMathProcedure.mathEduProcedureExplainBuffer =null;
	 }
		
	 /**
	  * @category 将内存中的过程信息追加写入文件
	  */
	 public static boolean writeProcedureFile() {
		 String mathEduExplainDirectory =MathConfig.mathEduExplainDirectory;
		 String mathEduExplainFileName =MathConfig.mathEduExplainFileName;
		 if (mathEduExplainDirectory ==null) {
			//默认使用当前程序启动路径："user.dir"(当前文件夹名称)
			String tmpStr =System.getProperties().getProperty("user.dir");
			mathEduExplainDirectory =tmpStr+File.separatorChar;
		}
		 // As in DumpMathLog, the cut keeps the separator, so a/b/steps.txt becomes /steps.txt.
		 if (mathEduExplainFileName!=null && mathEduExplainFileName.contains(File.separatorChar+"")) {
			 //输入文件路径，不是文件名称,获取File.separatorChar文件名称
			 mathEduExplainFileName =mathEduExplainFileName.substring(mathEduExplainFileName.lastIndexOf(File.separatorChar)); 
			}
		 if (mathEduExplainFileName ==null) {
			 mathEduExplainFileName ="default_procedure_explain.txt";
			}
		 String fullname =mathEduExplainDirectory+mathEduExplainFileName;
		 String mathEduProcedureExplainBuffer = DumpMathProcedure.mathEduProcedureExplainBuffer;
		 // An empty string is not null, so the initial empty buffer still goes on to the append
		 // call.
		 if (mathEduProcedureExplainBuffer ==null) {
			 return true; //直接返回成功！
		}
		 WriteMathFile writeMathFile =new WriteMathFile();
		 // Uses the append call, so repeated writes add to the file; the buffer is left as is, so
		 // writing twice without an init appends the same text twice.
		 return writeMathFile.appendMathFile(fullname, mathEduProcedureExplainBuffer);
	 }
		 
		/**
		 * 将过程信息保存到内存缓冲区，每一行保存一条过程信息！
		 * @param explainString
		 */
		public static boolean dumpProcedure2File(String explainString){
			
			if (explainString ==null) {
				return false;
			}
			
			//缓冲区为空时从空字符串开始
			String currentBuffer =DumpMathProcedure.mathEduProcedureExplainBuffer ==null ? "" : DumpMathProcedure.mathEduProcedureExplainBuffer;
			String logString =currentBuffer+explainString+"\r\n";//加回车符
			DumpMathProcedure.mathEduProcedureExplainBuffer =logString;
			
			return true;
		}

}
