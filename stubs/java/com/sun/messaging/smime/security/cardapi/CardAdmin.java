// Stand-in for the host applet's card API: the admin that the host hands to a reader.
package com.sun.messaging.smime.security.cardapi;

public interface CardAdmin
{
	/**
	 * Return the folder that holds the provider's native library, or null when the library is
	 * to be unpacked from the applet's archive.
	 */
	String getDllPath( String sProviderName ) ;
}
