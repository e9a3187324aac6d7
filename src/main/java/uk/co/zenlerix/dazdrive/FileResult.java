/*
 * Outcome of a Drive operation: a code (0 success, -1 general failure, or a specific case) plus a
 * message that defaults to empty.
 */
package uk.co.zenlerix.dazdrive;

public class FileResult {
	
	public String ResultMessage = "";
	public int ResultCode;
	public static int Failure = -1;
	public static int Success = 0;
	public static int MultipleFilesWithSameName = 10;
	public static int NoAccountChosen = 20;
	public static int FileNotFound = 30;
	
	public FileResult(int ResultCode){
		this.ResultCode = ResultCode;
	}
	
	public FileResult(int ResultCode, String Message){
		this.ResultCode = ResultCode;
		ResultMessage = Message;
	}	
}
