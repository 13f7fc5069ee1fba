/*
 * Integer codes for handler messages: call and media events, timeout, app exit and registration
 * login results.
 */
package com.sdk.dpcloudtalk.util;

public class DPHandlerMessage {
	public static final int INCOMING_CALL = 1;
	public static final int CALL_STATE = 2;
	public static final int CALL_MEDIA_STATE = 5;
	public static final int TIMEOUT = 6;
	public static final int APP_EXIT = 7;
	
	//注册状态
	public static final int REG_STATE_LOGIN_OK = 2001;
	public static final int REG_STATE_FAIL = 2002;
}
