// Stand-in for the host applet's logger: messages to standard out, errors to standard error.
package com.sun.messaging.smime.applet;

public class AppletLogger
{
	public static void log( String sMessage )
	{
		System.out.println( sMessage ) ;
	}

	public static void error( String sMessage )
	{
		System.err.println( sMessage ) ;
	}
}
