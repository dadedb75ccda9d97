// Stand-in for the host applet's card API: the exception of card operations.
package com.sun.messaging.smime.security.cardapi;

public class CardException extends Exception
{
	public CardException( String sMessage )
	{
		super( sMessage ) ;
	}

	public CardException( String sMessage, Throwable cause )
	{
		super( sMessage, cause ) ;
	}
}
