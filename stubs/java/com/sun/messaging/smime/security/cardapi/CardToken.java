// Stand-in for the host applet's card API: the base class of a card token.
package com.sun.messaging.smime.security.cardapi;

import java.security.InvalidKeyException;
import java.security.SignatureException;
import java.security.cert.X509Certificate;

import javax.crypto.BadPaddingException;

public abstract class CardToken
{
	protected CardToken( String sProvider )
	{
	}

	public abstract boolean isValid() throws CardException ;

	public abstract X509Certificate[] getUserCertificates() throws CardException ;

	public abstract X509Certificate[] getTrustedCertificates() throws CardException ;

	public abstract byte[] sign( X509Certificate signatureCert, String algorithm, byte[] hash )
	throws CardException, InvalidKeyException, SignatureException, BadPaddingException ;

	public abstract byte[] decrypt( X509Certificate encryptionCert, String algorithm, byte[] encryptedData )
	throws CardException, InvalidKeyException, BadPaddingException ;

	public abstract X509Certificate[] getCertificateChain( X509Certificate cert ) throws CardException ;

	public abstract void registerCardAdmin( CardAdmin tokenAdmin ) ;
}
