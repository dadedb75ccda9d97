// Stand-in for the host applet's card API: the admin that the host hands to a reader.
package com.sun.messaging.smime.security.cardapi;

public interface CardAdmin
{
	// The folder of the provider's library; null: unpack it from the applet's archive.
	String getDllPath( String sProviderName ) ;
}
