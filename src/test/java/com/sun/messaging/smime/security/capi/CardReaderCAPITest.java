/*
 * Runs CardReaderCAPI against a real bridge library built into target/classes and a certificate
 * store folder named by the capi.store property, which must hold two keyed users and one trusted
 * root. Each test builds a fresh reader and registers an admin that supplies the library folder;
 * as the failing registrations show, loading happens during registration. Then each test works
 * through the token.
 */
package com.sun.messaging.smime.security.capi;

import static org.junit.Assert.*;

import com.sun.messaging.smime.security.cardapi.CardAdmin;
import com.sun.messaging.smime.security.cardapi.CardException;
import com.sun.messaging.smime.security.cardapi.CardParameters;
import com.sun.messaging.smime.security.cardapi.CardToken;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CardReaderCAPITest
{
	private static final String LIB_DIR = "target/classes" ;
	/**
	 * Read once when the class loads, before any test repoints the property, so it keeps the store
	 * the build configured.
	 */
	private static final String STORE = System.getProperty( "capi.store" ) ;

	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder() ;
	/**
	 * Grows by one each time any admin is asked for the folder; JUnit builds a new instance for
	 * each test, so it starts empty every time.
	 */
	private List m_listAsked = new ArrayList() ;

	@After
	public void restoreStore()
	{
		System.setProperty( "capi.store", STORE ) ;
	}

	// The admin notes each time the reader asks it for the folder.
	private CardReaderCAPI register( CardReaderCAPI reader, final String sFolder ) throws CardException
	{
		// Returning the reader lets calls nest, so register(register(r, a), b) registers twice on
		// the same reader.
		reader.registerCardAdmin( new CardAdmin()
		{
			public String getDllPath( String sProviderName )
			{
				m_listAsked.add( sFolder ) ;
				return sFolder ;
			}
		} ) ;
		return reader ;
	}

	private CardReaderCAPI newReader()
	{
		Map mapParams = new HashMap() ;
		mapParams.put( "library", "libcapibridge.so" ) ;
		return new CardReaderCAPI( new CardParameters( "CAPI", mapParams ) ) ;
	}

	private CardToken token() throws CardException
	{
		return register( newReader(), LIB_DIR ).getToken() ;
	}

	@Test
	public void loadsFromTheFolderOnceAfterAMissingFile() throws Exception
	{
		CardReaderCAPI reader = newReader() ;
		// The empty temporary folder has no library file, so this registration asks once and then
		// fails.
		assertThrows( CardException.class, () -> register( reader, m_tmp.getRoot().getPath() ) ) ;
		register( register( reader, LIB_DIR ), LIB_DIR ) ;
		// One ask comes from the failed call, one from the first LIB_DIR call and none from the
		// second, because a reader that has loaded the library does not ask again.
		assertEquals( 2, m_listAsked.size() ) ;
		assertEquals( 2, reader.getToken().getUserCertificates().length ) ;
	}

	@Test
	public void unpacksWhenTheAdminAnswersNull() throws Exception
	{
		File dll = new File( System.getProperty( "java.io.tmpdir" ), "libcapibridge.so" ) ;
		// Removed first, so finding it afterwards proves that the reader unpacked it into the
		// temporary directory.
		dll.delete() ;
		register( register( newReader(), null ), null ) ;
		assertTrue( dll.isFile() ) ;
		// Only the first registration asks; the second finds the library already loaded.
		assertEquals( 1, m_listAsked.size() ) ;
	}

	@Test( expected = CardException.class )
	public void aFileThatIsNoLibraryThrows() throws Exception
	{
		Files.write( m_tmp.newFile( "libcapibridge.so" ).toPath(), "no library".getBytes() ) ;
		register( newReader(), m_tmp.getRoot().getPath() ) ;
	}

	@Test
	public void listsTheKeyedUsersAndThrowsOnAnEmptyStore() throws Exception
	{
		List listNames = new ArrayList() ;
		for( X509Certificate cert : token().getUserCertificates() )
			listNames.add( cert.getSubjectX500Principal().getName() ) ;
		// Sorted so the check does not depend on the order in which the store lists certificates.
		listNames.sort( null ) ;
		assertEquals( "[CN=alice, CN=bob]", listNames.toString() ) ;

		// The store root now holds only an empty MY folder, so the MY store opens but yields no
		// certificate.
		System.setProperty( "capi.store", m_tmp.newFolder( "MY" ).getParent() ) ;
		assertEquals( "No Certs MY", assertThrows( CardException.class, () -> token().getUserCertificates() ).getMessage() ) ;
	}

	@Test
	public void trustsTheRootAndThrowsOnAMissingStore() throws Exception
	{
		X509Certificate[] arrTrusted = token().getTrustedCertificates() ;
		assertEquals( 1, arrTrusted.length ) ;
		assertEquals( "CN=root", arrTrusted[0].getSubjectX500Principal().getName() ) ;

		// The temporary root has no CA folder, so opening that store itself fails.
		System.setProperty( "capi.store", m_tmp.getRoot().getPath() ) ;
		assertEquals( "Failed to open CAPI Cert store: CA",
			assertThrows( CardException.class, () -> token().getTrustedCertificates() ).getMessage() ) ;
	}

	@Test
	public void signsSha1OrElseMd5ForListedCertificatesOnly() throws Exception
	{
		CardToken token = token() ;
		X509Certificate cert = token.getUserCertificates()[0] ;
		byte[] bytesData = "to sign".getBytes() ;
		byte[] bytesSha1 = MessageDigest.getInstance( "SHA1" ).digest( bytesData ) ;
		assertTrue( verify( "SHA1withRSA", cert, bytesData, token.sign( cert, "SHA1withRSA", bytesSha1 ) ) ) ;
		byte[] bytesMd5 = MessageDigest.getInstance( "MD5" ).digest( bytesData ) ;
		// Plain RSA given an MD5 hash must still produce a signature that verifies as MD5withRSA.
		assertTrue( verify( "MD5withRSA", cert, bytesData, token.sign( cert, "RSA", bytesMd5 ) ) ) ;

		X509Certificate root = token.getTrustedCertificates()[0] ;
		// The root is trusted but is not a user certificate, so the token refuses to sign with it.
		assertThrows( CardException.class, () -> token.sign( root, "SHA1withRSA", bytesSha1 ) ) ;
	}

	private static boolean verify( String sAlg, X509Certificate cert, byte[] bytesData, byte[] bytesSig ) throws Exception
	{
		Signature sig = Signature.getInstance( sAlg ) ;
		sig.initVerify( cert.getPublicKey() ) ;
		sig.update( bytesData ) ;
		return sig.verify( bytesSig ) ;
	}

	@Test
	public void decryptsAndChains() throws Exception
	{
		CardToken token = token() ;
		X509Certificate cert = token.getUserCertificates()[1] ;
		Cipher cipher = Cipher.getInstance( "RSA/ECB/PKCS1Padding" ) ;
		cipher.init( Cipher.ENCRYPT_MODE, cert.getPublicKey() ) ;
		assertEquals( "sealed", new String( token.decrypt( cert, "RSA", cipher.doFinal( "sealed".getBytes() ) ) ) ) ;
		// The chain for a user certificate is that certificate alone.
		assertArrayEquals( new X509Certificate[] { cert }, token.getCertificateChain( cert ) ) ;
	}
}
