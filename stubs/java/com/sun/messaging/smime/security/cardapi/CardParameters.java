// Stand-in for the host applet's card API: the parameters the host builds for a provider.
package com.sun.messaging.smime.security.cardapi;

import java.util.Map;

public class CardParameters
{
	private String	m_sProviderName ;
	private Map		m_mapParameters ;

	public CardParameters( String sProviderName, Map mapParameters )
	{
		m_sProviderName = sProviderName ;
		m_mapParameters = mapParameters ;
	}

	public String getProviderName()
	{
		return m_sProviderName ;
	}

	public Map getParameters()
	{
		return m_mapParameters ;
	}
}
