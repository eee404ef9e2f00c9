/*
 * Collects debug text for the whole program in one static string, then writes it out in one go to
 * a file whose directory and name come from MathConfig, falling back to user.dir and a fixed
 * default name. A second path skips the string and streams each message straight to a UTF-8 file
 * through three static writer fields, which stay open from the first call until closeLogFile runs.
 * MathLog feeds the string path, and all of this state is static, so every caller in the process
 * shares the same buffer and the same open file.
 */
package edu.zenveza.Common.Utils.Log;

import edu.zenveza.Common.Utils.FileIo.WriteMathFile;
import edu.zenveza.Common.Utils.MathConfig;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DumpMathLog {
	//输出流接口<
		private static FileOutputStream logFileStream;
		//转换流对象--字节到字符<
		private static OutputStreamWriter logStreamWriter;
		private static BufferedWriter logBufferedWriter;
	
	//调试信息保存在内存字符串中，最后统一写入文件
	 public static String mathEduDebugInfoBuffer = "";
	/**
	 * @category 初始化日志系统，这两个应该在初始化时候赋值！
	 * @param DirectoryName
	 * @param fileName
	 */
	 public static void initLogBuffer(String DirectoryName, String fileName) {
		 // Only records the names in MathConfig; nothing is opened until writeLogFile reads them.
		 MathConfig.mathEduDebugDirectory =DirectoryName;
		 MathConfig.mathEduDebugFileName =fileName;
		 DumpMathLog.initLogBuffer();
	 }
	 public static void initLogBuffer() {
		 // Dropping the buffer discards any messages not yet written.
		 DumpMathLog.mathEduDebugInfoBuffer =null;
	 }
	
	 /**
	  * @category 将内存中的调试信息写入文件
	  */
	 public static boolean writeLogFile() {
		 String mathEduDebugDirectory =MathConfig.mathEduDebugDirectory;
		 String mathEduDebugFileName =MathConfig.mathEduDebugFileName;
		 if (mathEduDebugDirectory ==null) {
			//默认使用当前程序启动路径："user.dir"(当前文件夹名称)
			String tmpStr =System.getProperties().getProperty("user.dir");
			mathEduDebugDirectory =tmpStr+ File.separatorChar;
		}
		 // The cut keeps everything from the last separator on, separator included, so a name such
		 // as dir/sub/debug.txt becomes /debug.txt before it is joined to the directory.
		 if (mathEduDebugFileName!=null && mathEduDebugFileName.contains(File.separatorChar+"")) {
			//输入文件路径，不是文件名称,获取File.separatorChar文件名称
			mathEduDebugFileName =mathEduDebugFileName.substring(mathEduDebugFileName.lastIndexOf(File.separatorChar)); 
			}
		 if (mathEduDebugFileName ==null) {
			 mathEduDebugFileName ="default_debug_info.txt";
			}
		 String fullname =mathEduDebugDirectory+ mathEduDebugFileName;
		 String mathEduDebugInfoBuffer = DumpMathLog.mathEduDebugInfoBuffer;
		 // Nothing buffered since the last init means nothing to write, which counts as success;
		 // the buffer is not cleared after a write, so a second call hands over the same text
		 // again.
		 if (mathEduDebugInfoBuffer ==null) {
			 return true; //直接返回成功！
		}
		 WriteMathFile writeMathFile =new WriteMathFile();
		 return writeMathFile.writeMathFile(fullname, mathEduDebugInfoBuffer);
	 }
	 
	/**
	 * 将调试信息保存到内存缓冲区，每一行保存一条调试信息！
	 * @param debugString
	 */
	public static boolean dumpLog2File(String debugString){
		
		if (debugString ==null) {
			return false;
		}
		if (DumpMathLog.mathEduDebugInfoBuffer ==null) {
			//缓冲区为空时先写入当前日期和时间！
			SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm");
			DumpMathLog.mathEduDebugInfoBuffer ="\r\n\tLog("+sdf.format(new Date()).toString()+"): \r\n";
		}
		// Rebuilds the whole string on each call, and every message ends in CRLF.
		String logString =DumpMathLog.mathEduDebugInfoBuffer+debugString+"\r\n";//加回车符
		DumpMathLog.mathEduDebugInfoBuffer =logString;
		
		return true;
	}
	

	/**
	 * 将调试信息保存到文件，每一行保存一条调试信息！
	 * 首次调用只打开文件并写入文件头。
	 * @param debugString
	 * @param filepath
	 */
	public static boolean dumpLog2File(String debugString,String filepath){
		
		if (debugString ==null || filepath ==null) {
			return false;
		}
		
		// The filepath argument is used only here, on the first call after a close; later calls
		// write to the file already open no matter which path they pass.
		if (DumpMathLog.logBufferedWriter ==null) {
			File logFile =new File(filepath);
			if(!logFile.exists()){
				try {
					logFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}//创建新的文件
		    }
			
			FileOutputStream tmpFileStream=null;
			try {
				// FileOutputStream without an append flag truncates, so reopening the same path
				// after closeLogFile starts the file over.
				tmpFileStream =new FileOutputStream(filepath);
			} catch (FileNotFoundException e) {
				String okString="DebugInfo文件保存错误";
				// MathLog.error with its defaults puts this text into the in-memory buffer above,
				// not into the file being opened.
				MathLog.error(okString);
				return false;
			}
			try {
				OutputStreamWriter tmpStreamWriter =new OutputStreamWriter(tmpFileStream,"UTF-8");
				BufferedWriter tmpBufferedWriter =new BufferedWriter(tmpStreamWriter);
				String okString="#此文件MathNlp Debug信息：";
				tmpBufferedWriter.write(okString+"\r\n");
				// The fields are set only after the header write succeeds, so on failure they stay
				// null and the next call tries to open again.
				DumpMathLog.logFileStream =tmpFileStream;
				DumpMathLog.logStreamWriter =tmpStreamWriter;
				DumpMathLog.logBufferedWriter =tmpBufferedWriter;
			} catch (IOException e) {
				return false;
			}
		}else {
			try {
				// The line break comes before each message, not after it; BufferedWriter holds the
				// text until its buffer fills or closeLogFile flushes it.
				DumpMathLog.logBufferedWriter.write("\r\n");
				DumpMathLog.logBufferedWriter.write(debugString);
			} catch (IOException e) {
				return false;
			}
		}
		
		return true;
	}
	/**
	 * @category 关闭调试信息保存到文件
	 */
	public static void closeLogFile(){
		if(DumpMathLog.logFileStream !=null) {
			FileOutputStream tmpFileStream =DumpMathLog.logFileStream ;
			OutputStreamWriter tmpStreamWriter =DumpMathLog.logStreamWriter;
			BufferedWriter tmpBufferedWriter =DumpMathLog.logBufferedWriter;
			try {
				// Flushing first pushes buffered messages to disk; close errors are ignored and
				// the fields are still reset below, so the next dumpLog2File(String,String) opens
				// a new file.
				tmpBufferedWriter.flush();
				tmpBufferedWriter.close();
				tmpStreamWriter.close();
				tmpFileStream.close();
			} catch (IOException e) {
				//什么都不做
			}
			DumpMathLog.logFileStream =null;
			DumpMathLog.logStreamWriter =null;
			DumpMathLog.logBufferedWriter =null;
			
		}
		
	}
}
