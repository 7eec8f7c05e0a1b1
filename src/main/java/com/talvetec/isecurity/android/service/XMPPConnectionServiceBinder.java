package com.talvetec.isecurity.android.service;

import android.os.Binder;

/**
 * Handed to clients that bind to the XMPPConnectionService; it gives them the running service.
 */
public class XMPPConnectionServiceBinder extends Binder
{
	private final XMPPConnectionService service;

	public XMPPConnectionServiceBinder(XMPPConnectionService service)
	{
		this.service = service;
	}

	public XMPPConnectionService getServiceInstance()
	{
		return service;
	}
}
