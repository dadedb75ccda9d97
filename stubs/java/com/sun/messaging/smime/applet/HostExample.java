// Example that plays the host applet: loads the CAPI provider and runs each of its jobs.
// Argument: the folder of the bridge library; none unpacks it from the classpath.
package com.sun.messaging.smime.applet;

import com.sun.messaging.smime.security.capi.CardReaderCAPI;
import com.sun.messaging.smime.security.capi.Version;
import com.sun.messaging.smime.security.cardapi.CardAdmin;
import com.sun.messaging.smime.security.cardapi.CardParameters;
import com.sun.messaging.smime.security.cardapi.CardToken;

import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

public class HostExample
{
	public static void main( final String[] args ) throws Exception
	{
		Map mapParams = new HashMap() ;
		mapParams.put( "library", "libcapibridge.so" ) ;
		CardReaderCAPI reader = new CardReaderCAPI( new CardParameters( "CAPI", mapParams ) ) ;
		reader.registerCardAdmin( new CardAdmin()
		{
			public String getDllPath( String sProviderName )
			{
				return args.length > 0 ? args[0] : null ;
			}
		} ) ;
		System.out.println( Version.LOG_MSG + " " + Version.VERSION + " " + Version.BUILD_TIMESTAMP ) ;

		CardToken token = reader.getToken() ;
		for( X509Certificate cert : token.getTrustedCertificates() )
			System.out.println( "Trusted: " + cert.getSubjectX500Principal() ) ;
		byte[] bytesData = "Signed and sealed by the example".getBytes() ;
		byte[] bytesHash = MessageDigest.getInstance( "SHA1" ).digest( bytesData ) ;
		for( X509Certificate cert : token.getUserCertificates() )
		{
			System.out.println( "User: " + cert.getSubjectX500Principal() ) ;
			Signature sig = Signature.getInstance( "SHA1withRSA" ) ;
			sig.initVerify( cert.getPublicKey() ) ;
			sig.update( bytesData ) ;
			System.out.println( "  signature verified: " + sig.verify( token.sign( cert, "SHA1withRSA", bytesHash ) ) ) ;
			Cipher cipher = Cipher.getInstance( "RSA/ECB/PKCS1Padding" ) ;
			cipher.init( Cipher.ENCRYPT_MODE, cert.getPublicKey() ) ;
			byte[] bytesDecrypted = token.decrypt( cert, "RSA", cipher.doFinal( bytesData ) ) ;
			System.out.println( "  decrypted: " + new String( bytesDecrypted ) ) ;
			System.out.println( "  chain length: " + token.getCertificateChain( cert ).length ) ;
		}
	}
}
