/*
 * Holds one process-wide DPSipInterface listener for SIP call events, created lazily by
 * getInstance. setListener replaces any earlier listener, and getListener returns null until one
 * is set.
 */
package com.welvorix.dpsiplib.pjsua;

public class DPSipObserver {

	
	public interface DPSipInterface
	{
		void callingstate(String state);
		void callingStart();
		void callingEnd(String state);
		void IncomingCall(String state);
		
	}
	
	private static DPSipObserver instance = null;
	private DPSipInterface listener;
	
	public static DPSipObserver getInstance()
	{
		if(instance == null)
		{
			instance = new DPSipObserver();
		}
		
		return instance;
	}
	
	public DPSipInterface getListener() 
	{
		return listener;
	}
	
	private DPSipObserver()
	{
		
	}
	
	public void setListener(DPSipInterface listener)
	{
		this.listener = listener;
	}

}
