/*
 * Writes log lines to standard output, each prefixed by the current date and time; debug lines add
 * "Dbg:".
 */
package GalveLio;

import java.util.Date;

/**
 * JavaLogger - implementation of the LogInterface interface
 */
public class JavaLogger implements LogInterface
{
	@Override
	public void log(String strMsg){
		System.out.println((new Date().toString()) + " " + strMsg);
	}

	@Override
	public void debuglog(String strMsg){
		System.out.println((new Date().toString()) + " Dbg: " + strMsg);
	}
}
