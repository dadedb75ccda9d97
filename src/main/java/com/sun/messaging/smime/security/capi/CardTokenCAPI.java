/*
 * Presents the CryptoAPI "MY" and "CA" certificate stores as a card token, and hands private-key
 * signing and decryption to CAPIBridge by alias. getUserCertificates fills a map from each
 * decodable user certificate to its CAPI alias. sign and decrypt look the alias up in that map, so
 * the user certificates must be loaded before either is called. Both certificate sets are read
 * once and then cached for the life of the token. A store handle is opened and closed around each
 * enumeration, and a zero handle or context marks a failure or the end.
 */
package com.sun.messaging.smime.security.capi;

import com.sun.messaging.smime.applet.AppletLogger;
import com.sun.messaging.smime.security.cardapi.CardAdmin;
import com.sun.messaging.smime.security.cardapi.CardException;
import com.sun.messaging.smime.security.cardapi.CardToken;

import java.io.ByteArrayInputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;

public class CardTokenCAPI extends CardToken 
{
	/**
	 * Maps each user certificate to its CAPI alias. Certificate equality compares encoded forms,
	 * so any equal instance finds the alias.
	 */
	Map m_mapCerts ;
	List m_listTrusted ;
	/**
	 * Built once from the map keys; every call returns this same array.
	 */
	X509Certificate[] m_arrCerts ;
	CardAdmin m_cardAdmin ;
	
	
	protected CardTokenCAPI(String sProv) 
	{
		super(sProv);
	}

	/**
	 * No check is made; the token always reports itself valid.
	 */
	public boolean isValid() throws CardException 
	{
		return true ;
	}

	/**
	 * Return the user certificates found in the CAPI "MY" store.
	 * 
	 * @return array of user certificates
	 * @throws CardException
	 */
	public X509Certificate[] getUserCertificates() 
	throws CardException 
	{
		// If loadUserCerts throws, the map stays null, so the next call reads the store again.
		if( m_mapCerts == null )
		{
			m_mapCerts = loadUserCerts() ;
			m_arrCerts = (X509Certificate[])m_mapCerts.keySet().toArray( new X509Certificate[m_mapCerts.size()]);
		}
		return m_arrCerts;
	}

	/**
	 * Return the list of trusted certificates for the card.
	 * 
	 * @return List of trusted certificates
	 * @throws CardException
	 */
	public X509Certificate[] getTrustedCertificates()
	throws CardException 
	{
		if( m_listTrusted == null )
			m_listTrusted = loadCerts("CA") ;
		
		// The list is cached, but each call builds a new array from it.
		return (X509Certificate[])m_listTrusted.toArray( new X509Certificate[m_listTrusted.size()] );
	}

	public byte[] sign(X509Certificate signatureCert, String algorithm, byte[] hash)
			throws CardException, InvalidKeyException, SignatureException,
			BadPaddingException {
	
		// The alias is null when signatureCert is not among the loaded user certificates.
		String sAlias = (String)m_mapCerts.get( signatureCert );
				
		// Convert the algorithm name to the digest name used by CAPI.
		String sAlg = "MD5" ;
		// "MD5withRSA" and a bare "RSA" both send "MD5", "SHA1withRSA" sends "SHA1", and any other
		// name, e.g. "SHA256withRSA", throws SignatureException. The hash passed in should be a
		// digest of the matching kind.
		if( algorithm.equalsIgnoreCase( "MD5withRSA" ) )
			sAlg = "MD5" ;
		else if( algorithm.equalsIgnoreCase( "SHA1withRSA" )	)
			sAlg = "SHA1" ;
		else if( !algorithm.equalsIgnoreCase( "RSA" ) )
			throw new SignatureException( "Unsupported signature algorithm: " + algorithm );

		return CAPIBridge.signDigest( 
									   sAlias,
									   sAlg,
									   hash
									   );
	}


	public byte[] decrypt( X509Certificate encryptionCert, String algorithm, byte[] encryptedData )
	throws CardException, InvalidKeyException, BadPaddingException 
	{
		String sAlias = (String)m_mapCerts.get( encryptionCert );
		// CAPI is asked for RSA whatever algorithm name the caller passes.
		return CAPIBridge.decrypt( sAlias, "RSA", encryptedData ) ;
	}


	public X509Certificate[] getCertificateChain(X509Certificate cert)
			throws CardException {
		// The chain holds only the certificate itself; no issuers are looked up in the stores.
		return new X509Certificate[] { cert } ;
	}


	public void registerCardAdmin(CardAdmin tokenAdmin) 
	{
		m_cardAdmin = tokenAdmin ;
	}
	
	/**
	 * Return a <code>Map</code> of user certificates to their CAPI aliases.
	 * 
	 * @return map of certificate to alias
	 * @throws CardException
	 */
	private Map loadUserCerts() 
	throws CardException 
	{
		List listCerts = new ArrayList();
		Map mapCerts = new HashMap() ;

		int iStore = openStore( "MY" ) ;
		try
		{
			// Passing 0 starts the enumeration. Each later call passes the previous context, and a
			// 0 return ends the loop.
			int  iCertContext = CAPIBridge.CertEnumCertificatesInStore( iStore, 0 );
			// An empty MY store is reported as an error rather than as an empty result.
			if( iCertContext == 0 )
				throw new CardException("No Certs MY");
			while( iCertContext != 0 )
			{
				listCerts.add( new Integer( iCertContext ) );
				byte[] bytesCert = CAPIBridge.CertGetCert( iCertContext ); 
				if( bytesCert != null )
				{
					ByteArrayInputStream bIn = new ByteArrayInputStream( bytesCert );
					try
					{
						CertificateFactory cFactory = CertificateFactory.getInstance("X.509");
						X509Certificate cert = (X509Certificate)cFactory.generateCertificate( bIn );
						
						String sAlias = CAPIBridge.CertGetCertAlias( iCertContext ) ;
						// A certificate without an alias is logged and left out of the map. It is
						// then absent from getUserCertificates and cannot be used by sign or
						// decrypt.
						if( sAlias != null )
							mapCerts.put(cert, sAlias) ;
						else
							AppletLogger.error( "No alias for " + cert.getSubjectDN().toString() );
					}
					catch (CertificateException exp)
					{
						// One undecodable certificate aborts the whole load; the finally block
						// still closes the store.
						throw new CardException("Failed to decode CAPI cert", exp);
					}
				}
				iCertContext = CAPIBridge.CertEnumCertificatesInStore( iStore, iCertContext );
			}
		}
		finally
		{
			closeStore( iStore ) ;
		}
		return mapCerts ;
	}
	
	
	private int openStore( String strStore )
	throws CardException
	{
		// The bridge returns a zero handle when the store cannot be opened.
		int iStoreHandle = CAPIBridge.CertOpenSystemStore( 0, strStore );
		if( iStoreHandle == 0 )
		{
			throw new CardException( "Failed to open CAPI Cert store: " + strStore );
		}
		return iStoreHandle ;
	}

	private void closeStore( int iStore )
	throws CardException
	{
		// Only positive handles are closed. A CardException thrown here runs inside a finally
		// block, so it replaces any exception already propagating.
		if( iStore > 0 )
			if( !CAPIBridge.CertCloseStore( iStore, 1 ) )
				throw new CardException( "Failed to close store");
	}
	
	/**
	 * Runs a round trip with the given certificate. It encrypts a fixed string with the public key
	 * and checks that decrypt returns the same text. It then signs an MD5 digest through sign
	 * under the bare "RSA" name, which maps to MD5, and verifies the result with MD5withRSA.
	 * Outcomes are printed, and any exception is printed rather than thrown.
	 */
	private void testCert( X509Certificate cert )
	{
		try
		{
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			String sToEncrypt = "This is a load of stuff to encrypt" ;
			cipher.init( Cipher.ENCRYPT_MODE, cert.getPublicKey() );
			byte[] bytesEncryted = cipher.doFinal( sToEncrypt.getBytes() );
			// now decrypt
			byte[] bytesDecrypted = decrypt( cert, "RSA", bytesEncryted ) ;
			String sDecrypted = new String( bytesDecrypted );
			if( sDecrypted.equals( sToEncrypt ) )
				System.out.println("Decrypted OK") ;
			else
				System.out.println("Decryption failed.") ;
			
			//Now for signing
			String sToSign = "This is load of stuff to sign" ;
			byte[] bytesToSign = sToSign.getBytes();
			MessageDigest md = MessageDigest.getInstance( "MD5" );
			byte[] sigHash = md.digest( bytesToSign ) ;
			
			byte[] bytesSignature =  sign( cert, "RSA", sigHash );
			
			Signature sig = Signature.getInstance( "MD5withRSA" ); 
			sig.initVerify( cert.getPublicKey() ) ;
			sig.update( bytesToSign );
			if( sig.verify( bytesSignature ) )
				System.out.println("Signature OK" ) ;
			else
				System.out.println("Signature Failed" ) ;
			
		}
		catch (Exception exp)
		{
			exp.printStackTrace();
		}
	}
	
	/**
	 * Return a <code>List</code> of the certificates in the given store.
	 * 
	 * @return list of certificates
	 * @throws CardException
	 */
	private List loadCerts( String sStore )
	throws CardException 
	{
		List listCerts = new ArrayList();
		
		int iStore = openStore( sStore ) ;
		try
		{
			int  iCertContext = CAPIBridge.CertEnumCertificatesInStore( iStore, 0 );
			// As with MY, an empty store throws instead of returning an empty list.
			if( iCertContext == 0 )
				throw new CardException("No Certs " + sStore );
			while( iCertContext != 0 )
			{
				byte[] bytesCert = CAPIBridge.CertGetCert( iCertContext ); 
				if( bytesCert != null )
				{
					ByteArrayInputStream bIn = new ByteArrayInputStream( bytesCert );
					try
					{
						CertificateFactory cFactory = CertificateFactory.getInstance("X.509");
						X509Certificate cert = (X509Certificate)cFactory.generateCertificate( bIn );
						listCerts.add( cert );
						
					}
					catch (CertificateException exp)
					{
						throw new CardException("Failed to decode CAPI cert", exp);
					}
				}
				iCertContext = CAPIBridge.CertEnumCertificatesInStore( iStore, iCertContext );
			}
		}
		finally
		{
			closeStore( iStore ) ;
		}
		return listCerts ;
	}
}
