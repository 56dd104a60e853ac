package com.handmark.mpp.server;

import java.io.EOFException;

/*
 * MppSimpleCall communicates with the server via HTTP GET or POST for simple requests
 */
public class MppSimpleCall extends MppServerBase
{
	public void ConstructURL(int id, StringBuilder sbURL)
	{
		
	}
		
	public boolean ProcessResponse(MppServerBase psBase) throws EOFException
	{
		
		return false;
	}
	
	public int getCallId()
	{
		return SuperCallConstants.MppRSS;
	}
}
