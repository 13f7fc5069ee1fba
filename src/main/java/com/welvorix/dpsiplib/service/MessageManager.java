/*
 * Pairs outgoing requests with their replies. A caller registers a waiter by type with
 * CreateMessage, sends its request, then blocks in recv. Meanwhile dispatchMsg, fed incoming text,
 * passes ola and login replies to the first waiter of that type through distributeMsg. The shared
 * synchronized list holds only waiters not yet answered or timed out, so a reply that arrives
 * before CreateMessage is lost.
 */
package com.welvorix.dpsiplib.service;

import com.welvorix.dpsiplib.utils.DPLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageManager {
	private volatile boolean isRecv;
	private String msgtype;
	private Object recvMsg;
	private static List<MessageManager> sndList = Collections.synchronizedList(new ArrayList<MessageManager>());
	
	private MessageManager(String msgtype)
	{
		this.msgtype = msgtype;
		this.recvMsg = null;
		this.isRecv = false;
	}
	
	public static MessageManager CreateMessage(String type) throws Exception
	{
		MessageManager sndMsg = new MessageManager(type);	
		sndList.add(sndMsg);
		return sndMsg;
	}
	
	/**
	 * Polls every 100 ms and returns null once more than timeout ms pass without a match, or once
	 * the thread is interrupted. With timeout 3000 it gives up after at most about 3100 ms.
	 */
	public Object recv(long timeout)
	{
		long time = new Date().getTime();
		
		while(!isRecv){
			long newTime = new Date().getTime();
			if(timeout < newTime-time)
			{
				sndList.remove(this);
				return null;
			}
			
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				sndList.remove(this);
				return null;
			}
		}
		return recvMsg;
	}
	
	public static void distributeMsg(String type, Object recvMsg)
	{
		synchronized (sndList) {
			// Waiters are scanned in registration order, so when two of one type are pending only
			// the earliest gets this reply, and the loop stops after that match.
			for(MessageManager s : sndList){
				DPLog.print(1, "distribute msg type="+s.msgtype+", recv type="+type);
				if(s.msgtype.equals(type)){
					// The reply is set before the flag that its waiter polls.
					s.recvMsg = recvMsg;
					s.isRecv = true;
					sndList.remove(s);
					break;
				}
			}
		}
	}
	
	public static void dispatchMsg(String type, String msg) throws JSONException{
		
		DPLog.println("@@@@@@2dispatch len="+(msg == null ? 0 : msg.length())+" msg "+msg);
		
		if(msg == null){
			return;
		}
		// An "ola" message is handed over raw; any other is parsed as JSON and retyped from its
		// "c" field.
		if("ola".equals(type)){
			distributeMsg(type, msg);
		}else{
			JSONObject json = new JSONObject(msg);
			if(json != null){
				type = json.getString("c");
			}
			if(type == null){
				DPLog.println("cannot dispatch msg "+msg);
				return;
			}
			
			// Only login replies are delivered, carrying the "r" field, or null when that field
			// cannot be read.
			if("login".equals(type)){
				String result = null;
				try{
					result = json.getString("r");
				}catch (Exception e) {
					DPLog.println(e.toString());
				}
				distributeMsg(type, result);
			}
		}
		
	}
}
