// Stand-in for the host applet's card API: the base class of a card reader.
package com.sun.messaging.smime.security.cardapi;

public abstract class CardReader
{
	protected CardReader( String sName )
	{
	}

	public abstract CardToken getToken() ;

	public abstract void shutdown() throws CardException ;

	public abstract void registerCardAdmin( CardAdmin admin ) throws CardException ;
}
