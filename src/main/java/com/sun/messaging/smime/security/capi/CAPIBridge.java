/*
 * Declares only static native methods, so each call throws UnsatisfiedLinkError until the library
 * is loaded. Store and certificate-context handles pass as ints from one call into the next, and
 * signing and decryption name the key by alias.
 */
package com.sun.messaging.smime.security.capi;

import com.sun.messaging.smime.security.cardapi.CardException;

/**
 * The JNI bridge to Windows CryptoAPI; CardReaderCAPI loads its native library.
 */
public class CAPIBridge
{
	public static native int CertOpenSystemStore( int hProv, String sStore ) ;

	public static native int CertEnumCertificatesInStore( int iStore, int iPrevContext ) ;

	public static native byte[] CertGetCert( int iCertContext ) ;

	public static native String CertGetCertAlias( int iCertContext ) ;

	public static native boolean CertCloseStore( int iStore, int iFlags ) ;

	public static native byte[] signDigest( String sAlias, String sAlg, byte[] hash ) throws CardException ;

	public static native byte[] decrypt( String sAlias, String sAlg, byte[] data ) throws CardException ;
}
