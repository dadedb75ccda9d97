/*
 * Adapts the card reader interface to the CryptoAPI provider. It owns one CardTokenCAPI built for
 * the same provider name. When a CardAdmin is registered, it loads the native library named by the
 * "library" card parameter. The library is taken from the admin's directory for the provider, or
 * else it is first extracted from a CAB archive into the system temp directory. After one
 * successful load, later registrations only pass the admin on to the token.
 */
package com.sun.messaging.smime.security.capi;

import com.sun.messaging.smime.applet.AppletLogger;
import com.sun.messaging.smime.applet.util.dllHandler;
import com.sun.messaging.smime.security.cardapi.CardAdmin;
import com.sun.messaging.smime.security.cardapi.CardException;
import com.sun.messaging.smime.security.cardapi.CardParameters;
import com.sun.messaging.smime.security.cardapi.CardReader;
import com.sun.messaging.smime.security.cardapi.CardToken;

import java.io.File;

public class CardReaderCAPI extends CardReader
{
	private final CardTokenCAPI m_token ;
	private CardAdmin			m_admin ;
	private CardParameters		m_params ;
	/**
	 * Set only after System.load succeeds, so later registrations skip locating and loading the
	 * library.
	 */
	private boolean				m_bLoadedDLL = false ;
	
	public CardReaderCAPI(CardParameters params)
	{
		super(params.getProviderName() ) ;
		m_params = params ;
		AppletLogger.log( "Using CAPI card provider" ) ;
		m_token = new CardTokenCAPI( params.getProviderName() );
	}

	public CardToken getToken() 
	{
		return m_token ;
	}

	public void shutdown() throws CardException 
	{
		
	}

	
	public void registerCardAdmin( CardAdmin admin )
	throws CardException
	{
		m_admin = admin ;
		if( !m_bLoadedDLL ) {
			// A null directory from the admin selects the other branch, which extracts the library
			// into java.io.tmpdir before loading it from there.
			String sLibPath = m_admin.getDllPath( m_params.getProviderName() );
			String sDll = (String)m_params.getParameters().get("library") ;
			File dllPath = null ;
			if( sLibPath != null )
				dllPath = new File( sLibPath, sDll ) ;
			else
			{
				dllPath = new File( System.getProperty("java.io.tmpdir"), sDll );
				dllHandler dll = new dllHandler();
				dll.loadLibraryFileFromCAB( dllPath );
			}
				
			AppletLogger.log( "Load Capi DLL from " + dllPath.getAbsolutePath() ) ;
			// A missing or unreadable file throws with the flag still false, so the next
			// registration tries again.
			if(  !dllPath.exists() || !dllPath.canRead() )
			{
				AppletLogger.error( "Failed to load Capi DLL" ); 
				throw new CardException( "Failed to load Capi DLL" );
			}
			else
			{
				try
				{
					System.load( dllPath.getAbsolutePath() ) ;
				}
				catch( Throwable e )
				{
					AppletLogger.log( "DLL Load failed:" + e.getMessage() );
					throw new CardException( "DLL Load failed:" + e.getMessage() );
				}
				
				AppletLogger.log( "Loaded Capi DLL" );
				m_bLoadedDLL = true ;
			}
		}

		// The admin reaches the token on every call, including calls where the library was already
		// loaded.
		if( m_token != null )
			m_token.registerCardAdmin(admin);
	}
}
