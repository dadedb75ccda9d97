// Stand-in for the host applet's library unpacker: copies the library of the file's name out of
// the classpath (the archive carries it) to that file.
package com.sun.messaging.smime.applet.util;

import com.sun.messaging.smime.security.cardapi.CardException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class dllHandler
{
	public void loadLibraryFileFromCAB( File dllFile ) throws CardException
	{
		// With no such resource the file is left as it is; the reader refuses a missing one.
		try( InputStream in = dllHandler.class.getResourceAsStream( "/" + dllFile.getName() ) )
		{
			if( in != null )
				Files.copy( in, dllFile.toPath(), StandardCopyOption.REPLACE_EXISTING ) ;
		}
		catch( IOException exp )
		{
			throw new CardException( "Failed to unpack " + dllFile, exp ) ;
		}
	}
}
