/*
 * Appends timestamped error entries to a private internal file named error.log and reads the whole
 * file back as text. Every call opens the file in append mode, writes and closes it, so nothing is
 * held open between calls. The file is opened through ViiraApp's static context, which exists only
 * after ViiraApp.onCreate has run.
 */
package com.melrator.viira_android;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ViiraLog {
	private static ViiraLog _instance;	
	private static String _errorLogFileName = "error.log";
	/**
	 * Timestamps have millisecond precision, with a colon before the milliseconds.
	 */
	private static SimpleDateFormat _dateFormat =
			new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
	
	public static ViiraLog getInstance() {
		if(_instance == null) {
			_instance = new ViiraLog();
		}
		return _instance;
	}
	
	/**
	 * One entry is the timestamp, a tab, the message, the exception's stack trace and a blank
	 * line. If writing fails, the failure is only printed to standard error.
	 */
	public void logException(String message, Exception ex) {
		FileOutputStream fOut;
		try {
			fOut = 
				ViiraApp.getAppContext().openFileOutput(
					 _errorLogFileName, Context.MODE_APPEND);
			PrintWriter printWriter = 
				new PrintWriter(fOut);
			printWriter.print(_dateFormat.format(new Date()));
			printWriter.print("\t");
			printWriter.println(message);
			ex.printStackTrace(printWriter);
			printWriter.println();
			printWriter.close();
			fOut.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException ioEx) {
			ioEx.printStackTrace();
		}
	}
	
	/**
	 * Writes a single timestamped line with no stack trace; any failure is printed and swallowed.
	 */
	public void error(String errorMessage) {
		FileOutputStream fOut;
		try { 
			fOut = ViiraApp.getAppContext().openFileOutput(_errorLogFileName, Context.MODE_APPEND);
			PrintWriter printWriter = new PrintWriter(fOut);
			printWriter.print(_dateFormat.format(new Date()));
			printWriter.print("\t");
			printWriter.println(errorMessage);
			printWriter.close();
			fOut.close();		
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Each line is returned followed by a newline. If the file is missing or reading fails, the
	 * exception is swallowed and whatever was read so far is returned, which may be an empty
	 * string.
	 */
	public String getLogContents() {
		StringBuilder strBuilder = new StringBuilder();
		try{
   		FileInputStream fis = ViiraApp.getAppContext().openFileInput(_errorLogFileName);
   		InputStreamReader isr = new InputStreamReader(fis);      
   		BufferedReader buffreader = new BufferedReader(isr);
   		String readString = buffreader.readLine();
   		while (readString != null) {
   			strBuilder.append(readString).append("\n");
   			readString = buffreader.readLine();
   		}
   		isr.close();
   		fis.close();
		} catch(Exception e) {
		}		
		return strBuilder.toString();
	}
	
	
}
