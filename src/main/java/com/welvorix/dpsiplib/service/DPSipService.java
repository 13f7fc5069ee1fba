/*
 * Runs as an Android started service that connects a door-phone client to its servers and drives
 * SIP calls through a pjsua2 wrapper. Login runs as a chain. startLoginToMsgServer opens the wsC
 * socket to the user server, and onOpen sends the user login. A successful ack makes onClose
 * reconnect wsC to the message server, where onOpen sends the message login. DisPatchMsg then
 * handles the message-server ack and starts SIP registration, whose result comes back through
 * notifyRegState. The connection stage is tracked by four shared flags, and lock keeps SIP work
 * off until the stack has been initialised in onCreate.
 */
package com.welvorix.dpsiplib.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.SurfaceHolder;

import com.welvorix.doorphonelib.R;
import com.welvorix.dpsiplib.broadcast.MsgCallbackReceiver;
import com.welvorix.dpsiplib.broadcast.Msgcallback;
import com.welvorix.dpsiplib.pjsua.DPSipObserver;
import com.welvorix.dpsiplib.utils.DBEdit;
import com.welvorix.dpsiplib.utils.DPLog;
import com.welvorix.dpsiplib.utils.MyFunction;
import com.welvorix.dpsiplib.utils.NetWorkUntil;
import com.welvorix.dpsiplib.websocket.WebSocket;
import com.welvorix.dpsiplib.websocket.WebSocketConnection;
import com.welvorix.dpsiplib.websocket.WebSocketException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AccountInfo;
import org.pjsip.pjsua2.AccountSipConfig;
import org.pjsip.pjsua2.AccountVideoConfig;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.AuthCredInfoVector;
import org.pjsip.pjsua2.BuddyConfig;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.CallVidSetStreamParam;
import org.pjsip.pjsua2.SendInstantMessageParam;
import org.pjsip.pjsua2.VideoWindowHandle;
import org.pjsip.pjsua2.pjmedia_dir;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_role_e;
import org.pjsip.pjsua2.pjsip_status_code;

/**
 * Receives three kinds of callbacks: pjsua events through MyAppObserver, screen broadcasts through
 * Msgcallback, and events for the main websocket wsC through ConnectionHandler.
 */
public class DPSipService extends Service implements MyAppObserver, Msgcallback, WebSocket.ConnectionHandler {
	/**
	 * Singleton handle that onCreate sets and onDestroy clears, so getInstance returns null while
	 * no service is alive.
	 */
	private static DPSipService instance = null;
	private static Object mutex = new Object();

	/**
	 * The alarm and its PendingIntent are created lazily and kept, so startTicker and stopTicker
	 * cancel the same registration.
	 */
	private AlarmManager mAlarmManager;
	private PendingIntent mPendingIntent;

	private final String DP_PJSIP_ACCOUNT_CHECK = "welvorix";

	// The user and message servers' address; the system property points the app at another one.
	private static final String SERVER_IP = System.getProperty("dpsip.server", "203.0.113.20");

	/**
	 * Held only while the screen is off, so the CPU keeps running for SIP and socket traffic; null
	 * means no lock is held.
	 */
	private PowerManager.WakeLock wakeLock = null;

	/**
	 * The null check keeps repeated screen-off events from creating or acquiring a second lock.
	 * Only one lock is ever held, and one releaseWakeLock call frees it.
	 */
	private void acquireWakeLock() {
		if (wakeLock == null) {
			PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK |
					PowerManager.ON_AFTER_RELEASE,  "PostLocationService");
			if (wakeLock != null) {
				wakeLock.acquire();
			}
		}
	}

	/**
	 * Releases the lock and clears the field, so the next screen-off acquires a fresh lock.
	 */
	private void releaseWakeLock() {
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	/**
	 * Builds the same action intent as stopTicker, so the cancel in either method matches this
	 * alarm.
	 */
	private void startTicker() {
		if (mPendingIntent == null) {
			Intent intent = new Intent();
			intent.setAction("com.action.ticker");
			mPendingIntent = PendingIntent.getService(this, 0, intent, 0);
		}
		if (mAlarmManager == null) {
			mAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		}
		mAlarmManager.cancel(mPendingIntent);
		// Cancels any earlier alarm first, so repeated calls leave a single schedule. The first
		// tick fires at once, and later ticks follow every 2*60*1000 = 120000 ms, waking the
		// device.
		mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 2 * 60 * 1000, mPendingIntent);
	}

	/**
	 * Builds the PendingIntent if needed, so cancel works even when startTicker never ran in this
	 * process.
	 */
	private void stopTicker() {
		if (mPendingIntent == null) {
			Intent intent = new Intent();
			intent.setAction("com.action.ticker");
			mPendingIntent = PendingIntent.getService(this, 0, intent, 0);
		}
		if (mAlarmManager == null) {
			mAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		}
		mAlarmManager.cancel(mPendingIntent);
	}

	/**
	 * Returns null, so clients can only start this service, not bind to it.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	/**
	 * Surface callback created in onCreate; callers attach it to a SurfaceHolder so the video
	 * window follows the surface lifecycle.
	 */
	public SurfaceHolder.Callback getCallback() {
		return mCallBack;
	}


	/**
	 * The order matters. The receiver and ticker are registered at once, but pjsip is initialised
	 * one second later on the main-thread handler. Until then lock stays true, and SIP login and
	 * registration callbacks are ignored.
	 */
	@Override
	public void onCreate() {
		DPLog.println("start pjsip service");

		instance = this;

		// Makes sure the local door table exists before any door lookup or QR import uses it.
		DBEdit.CreateTable(this);

		mReceiver = new MsgCallbackReceiver(this);
		mReceiver.addFilter(Intent.ACTION_SCREEN_ON);
		mReceiver.addFilter(Intent.ACTION_SCREEN_OFF);
		mReceiver.addFilter(Intent.ACTION_USER_PRESENT);
		registerReceiver(mReceiver, mReceiver.getFilter());

		startTicker();

		// wsC carries the login and message-server session; wsReg is used only for the one-shot
		// registration, verification-code and password-reset requests.
		wsC = new WebSocketConnection();
		wsReg = new WebSocketConnection();

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// A service stopped within that second starts nothing.
				if (isexit)
					return;
				// Creates the pjsip app only once, even if this runnable somehow runs twice, and
				// initialises it with the app's files directory.
				if (app == null)
				{
					app = new MyApp();
					app.init(DPSipService.this, getFilesDir().getAbsolutePath(), null);
					DPLog.println("app pjsip service init completely");
				}
				// Lifts the guard only after init, so startLoginToSipServer and notifyRegState act
				// only on an initialised stack; the broadcast tells clients the service is ready.
				lock = false;
				sendBroadcast(new Intent("com.action.welvorix.startService"));
			}
		}, 1000);

		// surfaceChanged attaches the new surface to the current call's video window;
		// surfaceDestroyed detaches it by passing null.
		mCallBack = new SurfaceHolder.Callback() {
			public void surfaceDestroyed(SurfaceHolder arg0) {
				updateVideoWindow(null);
			}
			
			public void surfaceCreated(SurfaceHolder arg0) {	
			}
			
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				updateVideoWindow(holder);
			}
		};
		
		super.onCreate();
	}

	public static DPSipService getInstance() {
		return instance;
	}
	
	@Override
	public void onDestroy() {
		// Sets lock first so that registration callbacks arriving during teardown are dropped.
		lock = true;
		instance = null;

		if (app != null && app.accList != null) {
			for (int i = 0; i < app.accList.size(); i++) {
				app.delAcc(account);
			}
		}

		if (mReceiver != null)
			unregisterReceiver(mReceiver);

		// Closing wsC here happens before isexit is set, so this close follows the normal onClose
		// paths.
		if (wsC.isConnected()) {
			wsC.disconnect();
		}

		stopTicker();
		releaseWakeLock();

		if (app != null)
			app.deinit();

		// Must be set before the logout below, so that onClose, seeing isexit, broadcasts the stop
		// event.
		isexit = true;

		// With the message server connected, the stop broadcast is left to onClose, which sends it
		// once isexit is set. Otherwise it goes out here directly.
		if (isMsgServerConnected) {
			LogoutFromMsgServer();
		} else {
			sendBroadcast(new Intent("com.action.welvorix.stopService"));
		}
	
		DPLog.println("Service destroyed");

		super.onDestroy();
	}

	/**
	 * Runs the system ping command and returns true only when it exits with status 0. Any IO or
	 * interrupt error gives false. The outcome is logged in the finally block.
	 */
	private final boolean ping() {
		String result = null;
		try {
			String ip = "8.8.8.8";  // 测试的ip
			Process p = Runtime.getRuntime().exec("ping -c 2 -w 100 " + ip);
			// 读取ping的内容，可以不加
			InputStream input = p.getInputStream();
			BufferedReader in = new BufferedReader(new InputStreamReader(input));
			StringBuffer stringBuffer = new StringBuffer();
			String content = "";
			// The whole output is drained before waitFor, so the child never blocks on a full
			// output pipe.
			while ((content = in.readLine()) != null) {
				stringBuffer.append(content);
			}
			DPLog.println("result content : " + stringBuffer.toString());
			// PING的状态
			int status = p.waitFor();
			if (status == 0) {
				result = "success";
				return true;
			} else {
				result = "failed";
			}
		} catch (IOException e) {
			result = "IOException";
		} catch (InterruptedException e) {
			result = "InterruptedException";
		} finally {
			DPLog.println("result = " + result);
		}
		return false;
	}

	/**
	 * Returns false when the stack is still locked, the user is null, there is no network, or
	 * applying the account throws. Otherwise it replaces any existing account and starts
	 * registration. The result comes later through notifyRegState, not through this return value.
	 */
	public boolean startLoginToSipServer(String user) {
		AccountConfig accCfg;
		boolean flag = true;
		if (lock) {
			flag = false;
		} else {
			DPLog.println("user " + user);
			if (user == null) {
				flag = false;
			} else {
				int state = NetWorkUntil.GetNetState(DPSipService.this);

				if (state == NetWorkUntil.NET_NONE) {
					flag = false;
				} else {
					accCfg = new AccountConfig();
					// The identity URI is the fixed prefix plus the user. Registration expires and
					// is retried every 120 s, and signalling goes through a TCP proxy.
					accCfg.setIdUri("sip:welvorix" + user + "@203.0.113.10:8060");
					accCfg.getRegConfig().setRegistrarUri("sip:203.0.113.10:8060");
					accCfg.getRegConfig().setTimeoutSec(120);
					accCfg.getRegConfig().setRetryIntervalSec(120);
					AccountSipConfig sipCfg = accCfg.getSipConfig();
					sipCfg.getProxies().add("sip:203.0.113.10:8060;transport=tcp");

					// Enable ICE feature
					accCfg.getNatConfig().setIceEnabled(true);

					// Send and show video automatically
					AccountVideoConfig accVidCfg = accCfg.getVideoConfig();
					accVidCfg.setAutoTransmitOutgoing(true);
					accVidCfg.setAutoShowIncoming(true);

					// Deletes the earlier account first, so repeated logins leave only one
					// registered account.
					if (account != null) {
						account.delacc();
					}

					account = app.addAcc(accCfg);
					// Credentials are filled in after addAcc and only applied by the modify call
					// below. An empty user gets no credentials at all.
					AuthCredInfoVector creds = accCfg.getSipConfig().getAuthCreds();
					creds.clear();
					if (user.length() != 0) {
						creds.add(new AuthCredInfo("Digest", "*", "welvorix" + user, 0, "welvorix" + user));
					}

					// Enable ICE feature
					accCfg.getNatConfig().setIceEnabled(true);

					try {
						DPLog.println("connecting to sip server");
						account.modify(accCfg);
					} catch (Exception e) {
						flag = false;
						e.printStackTrace();
						Log.e("jdoe", "account is exception");
					}
				}
			}
		}
		return flag;
	}
	
	/**
	 * Maps the registrar status code to a login broadcast and a "login" message. Any 2xx is
	 * success: 200/100 = 2. 401 and 407 are auth challenges; during the first login they are only
	 * logged while the next code is awaited. Every other code, such as 403 (403/100 = 4), is
	 * reported as failure with the reason text.
	 */
	public void notifyRegState(pjsip_status_code code, String reason, int expiration) {
		if (lock)
			return;

		JSONObject json = new JSONObject();

		try {
			json.put("c", "login");

			String msg_str;
			if (code.swigValue() / 100 == 2) {
				msg_str = "success";
				json.put("r", msg_str);
				DPLog.println("login result: " + json.toString());
				// Cleared only on success, so a 401/407 arriving after a successful registration
				// is reported as a failure.
				if (isFirstLogin) {
					isFirstLogin = false;
				}

				sendBroadcast(new Intent("com.welvorix.online.sipserver"));
				MessageManager.dispatchMsg("login", json.toString());
			} else if (code.swigValue() == 401 || code.swigValue() == 407) {
				if (isFirstLogin) {
					DPLog.println("waiting next code " + code.swigValue());
				} else {
					msg_str = " failed: " + reason;
					Intent errorIntent = new Intent("com.welvorix.offline.sipserver.noInternet");
					errorIntent.putExtra("reason", reason);
					sendBroadcast(errorIntent);
					json.put("r", msg_str);
					DPLog.println("login result: " + json.toString());
					MessageManager.dispatchMsg("login", json.toString());
				}
			} else {
				msg_str = " failed: " + reason;
				Intent errorIntent = new Intent("com.welvorix.offline.sipserver.noInternet");
				errorIntent.putExtra("reason", reason);
				sendBroadcast(errorIntent);
				json.put("r", msg_str);
				DPLog.println("login result: " + json.toString());
				MessageManager.dispatchMsg("login", json.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			DPLog.println("setregisteration false " + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Only one call is handled at a time. If a call is already current, the new one is refused
	 * with Busy Here and deleted. Otherwise the new call becomes current and is sent Ringing only;
	 * acceptCall later answers it with OK.
	 */
	public void notifyIncomingCall(MyCall call) {

		DPLog.println("servicecall media state change notifyIncomingCall");

		DPLog.println("currentCall " + currentCall + ", call=" + call);
		if (currentCall != null) {
			DPLog.println("hangup old call!!!");
			CallOpParam prm = new CallOpParam();
			prm.setStatusCode(pjsip_status_code.PJSIP_SC_BUSY_HERE);
			try {
				call.hangup(prm);
			} catch (Exception e) {}
			call.delete();
		}
		else {
			currentCall = call;
			CallOpParam prm = new CallOpParam();
			prm.setStatusCode(pjsip_status_code.PJSIP_SC_RINGING);
			try {
				call.answer(prm);
			} catch (Exception e) {
			}

			CallInfo ci;
			try {
				ci = currentCall.getInfo();
			} catch (Exception e) {
				DPLog.println(e.toString());
				return;

			}

			// Takes the user part between the first ':' and the first '@'. For example,
			// "sip:12345678@host" yields "12345678", whose 8 characters pass the length check
			// below. If either index is 0 or missing, user stays null and no listener is told.
			int indexstart = ci.getRemoteUri().indexOf(":");
			int indexend = ci.getRemoteUri().indexOf("@");
			String user = null;
			if (indexstart > 0 && indexend > 0) {
				user = ci.getRemoteUri().substring(indexstart + 1, indexend);
			}

			DPLog.println("account" + user);
			// The one account name compared here is passed to the listener unchanged. Any other
			// caller is mapped through the door table to a room number, and the listener is told
			// only when that lookup is non-empty.
			if (user != null && user.length() > 7 && DPSipObserver.getInstance().getListener() != null) {
				if (user.equals("welvorix20160817")) {
					DPSipObserver.getInstance().getListener().IncomingCall(user);
				} else {
					String usertmp = DBEdit.getDoorRoomNum(this, user, DBEdit.getStringStatus(this, "username"));
					if (usertmp != null && !usertmp.isEmpty()) {
						DPSipObserver.getInstance().getListener().IncomingCall(usertmp);
					}
				}
			}
		}

	}

	
	/**
	 * Ignores events for any call other than currentCall. If the event's call info cannot be read,
	 * it falls back to currentCall's info; both refer to the same call id.
	 */
	public void notifyCallState(MyCall call) {
		
		DPLog.println("servicecall media state change notifyIncomingCall");

		if (currentCall == null || call.getId() != currentCall.getId())
			return;

		CallInfo ci = null;
		try {
			ci = call.getInfo();
		} catch (Exception e) {}
		if (ci == null) {
			try {
				ci = currentCall.getInfo();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (ci == null) {
				DPLog.println("current call info is null!!");
				return;
			}
		}

		// Before the call is confirmed, incoming calls (UAS role) are only logged, while outgoing
		// calls pass their state text to the listener.
		if (ci.getState().swigValue() < pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.swigValue()) {
			if (ci.getRole() == pjsip_role_e.PJSIP_ROLE_UAS) {
				DPLog.println("new callin!! " + ci.getRemoteContact() + ",,, " + ci.getRemoteUri());
			} else {
				DPLog.println("talking state " + ci.getStateText());
				if (DPSipObserver.getInstance().getListener() != null) {
					DPSipObserver.getInstance().getListener().callingstate(ci.getStateText());
				}
			}
		} else if (ci.getState().swigValue() >= pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.swigValue()) {
			DPLog.println("ci.getState().swigValue() >=pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.swigValue");
			if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
				DPLog.println("start talking ");
				if (DPSipObserver.getInstance().getListener() != null) {
					DPSipObserver.getInstance().getListener().callingStart();
				}
			} else if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
				DPLog.println("state : " + ci.getStateText() + ", reason:" + ci.getLastReason());


				if (DPSipObserver.getInstance().getListener() != null) {
					DPSipObserver.getInstance().getListener().callingEnd(ci.getLastReason());
				}

				currentCall = null;
			}

		}

	}
	
	/**
	 * Reattaches the video window using the holder saved by callout or acceptCall whenever the
	 * call's media changes.
	 */
	public void notifyCallMediaState(MyCall call) {
		DPLog.println("servicecall media state change notifyCallMediaState");
		updateVideoWindow(mSurfaceHolder);
	}

	/**
	 * Acts only when a current call has a video window. A null holder detaches the surface;
	 * otherwise the holder's surface is set as the render target. setWindow errors are ignored.
	 */
	private void updateVideoWindow(SurfaceHolder holder) {
		if (currentCall != null && currentCall.vidWin != null) {
			VideoWindowHandle vidWH = new VideoWindowHandle();
			if (holder == null) {
				vidWH.getHandle().setWindow(null);
			} else {
				vidWH.getHandle().setWindow(holder.getSurface());
				
				CallVidSetStreamParam vidstream = new CallVidSetStreamParam();
				vidstream.setDir(pjmedia_dir.PJMEDIA_DIR_DECODING);
			}

			try {
				currentCall.vidWin.setWindow(vidWH);
			} catch (Exception e) {
			}
		}
	}

	
	public void notifyBuddyState(MyBuddy buddy) {
	}

	public String getLocalIP() {
		WifiManager wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);  
		if(!wifiManager.isWifiEnabled()) {
			return null;  
		} else {
			WifiInfo  wifiInfo = wifiManager.getConnectionInfo();  
			int ipAddress = wifiInfo.getIpAddress();   
			return (ipAddress & 0xFF) + "." +   
					((ipAddress >> 8 ) & 0xFF) + "." +   
					((ipAddress >> 16 ) & 0xFF) + "." +   
					( ipAddress >> 24 & 0xFF) ;
		}
	} 
	
	private void removeBuddy() {
		if (buddy != null) {
			account.removeBuddy(buddy);
			buddy = null;
		}
	}
	
	/**
	 * Unregisters from the SIP server but keeps the account object, so relogin can register it
	 * again.
	 */
	public void logout() {
		if (account != null) {
			try {
				account.setRegistration(false);
			} catch (Exception e) {
				DPLog.print(Log.INFO, e.toString());
			}
		}
	}
	
	/**
	 * Caches the account info on first use and re-registers only when that info could be read.
	 */
	public void relogin() {
		if (account != null && accountinfo == null) {
			try {
				accountinfo = account.getInfo();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		if (account != null && accountinfo != null){
			try {
				account.setRegistration(true);
			} catch (Exception e) {
				DPLog.println(e.toString());
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Sets the current call's audio transmit level. With no current call, the resulting exception
	 * is caught and logged.
	 */
	public void setMute(int value) {
		try {
			currentCall.audmedia.adjustTxLevel(value);
			DPLog.println("设置麦克风： " + value);
		} catch (Exception e) {
			DPLog.println(e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends "unlock" as an instant message to the door's SIP account. If sending succeeds, a
	 * background thread waits up to 5000 ms for a reply under the "ola" key. Exactly "unlock ok"
	 * broadcasts success, any other text broadcasts failure, and no reply broadcasts timeout. A
	 * send failure broadcasts failure at once.
	 */
	public void openDoor(String name) {
		DPLog.println("openDoor " + name);
		String remoteAccount = DBEdit.getDoorSipAccount(this, name, DBEdit.getStringStatus(this, "username"));
		int iRet = sendMsg("unlock", remoteAccount);
		if (iRet == 0) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					String msgRecv = (String) getInstance().getRecv("ola", 5000);
					if (msgRecv != null) {
						DPLog.println("recv msg " + msgRecv);
						if (msgRecv.equals("unlock ok")) {
							sendBroadcast(new Intent("com.action.welvorix.opendoor.success"));
						} else
							sendBroadcast(new Intent("com.action.welvorix.opendoor.fail"));
					} else {
						sendBroadcast(new Intent("com.action.welvorix.opendoor.timeout"));
					}
				}

			}).start();

		} else {
			sendBroadcast(new Intent("com.action.welvorix.opendoor.fail"));
		}
	}
	
	
	/**
	 * pjsip objects owned by the service. account is replaced on each SIP login, and currentCall
	 * is the only call tracked; it is set by callout or by an accepted incoming call and cleared
	 * on disconnect.
	 */
	private MyApp app = null;
	private MyAccount account = null;
	private MyBuddy buddy = null;
	private AccountInfo accountinfo = null;
	private MyCall currentCall = null;
	
	private MsgCallbackReceiver mReceiver;
	
	/**
	 * Saved by callout and acceptCall, and reused when media state changes.
	 */
	private SurfaceHolder mSurfaceHolder = null;
	private SurfaceHolder.Callback mCallBack = null;

	/**
	 * Looks up the door's SIP account and places a call to it with default call settings. On
	 * failure the call object is deleted and false is returned; on success it becomes currentCall.
	 */
	public boolean callout(String name, SurfaceHolder svh) {
		mSurfaceHolder = svh;
		MyCall call = new MyCall(account, -1);
		CallOpParam prm = new CallOpParam(true);
		String remoteAccount = DBEdit.getDoorSipAccount(this, name, DBEdit.getStringStatus(this, "username"));
		String sipServer = "sip:" + remoteAccount + "@203.0.113.10:8060";
		boolean bRet = true;
		try {
			call.makeCall(sipServer, prm);
		} catch (Exception e) {
			bRet = false;
			call.delete();
			return bRet;
		}
		currentCall = call;

		DPLog.print(Log.INFO, "callout call vidWin=" + call.vidWin);
		return bRet;
	}

	/**
	 * isFirstLogin lets the first 401/407 pass as a challenge; isexit marks a service being
	 * destroyed; lock starts true and blocks SIP login until pjsip init.
	 */
	private boolean isFirstLogin = true;
	private boolean isexit = false;
	private boolean lock = true;
	
	/**
	 * Answers the current incoming call with 200 OK, replacing the Ringing sent earlier. The
	 * holder is stored first so the media update can show video.
	 */
	public void acceptCall(SurfaceHolder svh) {
		mSurfaceHolder = svh;
		if (currentCall != null) {
			CallOpParam prm = new CallOpParam();
			prm.setStatusCode(pjsip_status_code.PJSIP_SC_OK);
			try {
				currentCall.answer(prm);
			} catch (Exception e){
				DPLog.print(Log.INFO, "exception " + e.toString());
			}
		}
	}

	/**
	 * Hangs up every call through the endpoint, and only when a call is current and the app
	 * exists. currentCall is cleared later by the disconnect event.
	 */
	public void callHangup() {
		if (currentCall != null) {
			CallOpParam prm = new CallOpParam();
			prm.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);
			try {
				if (app != null) {
					DPLog.println("hangup call");
					MyApp.ep.hangupAllCalls();
				}
			} catch (Exception e){
				DPLog.print(Log.INFO, e.toString());
			}
		}
	}

	/**
	 * Shifts each character down by 2, wrapping small values. Codes up to 2 get 127 added first,
	 * so 'c' (99) becomes 'a' (97) and code 1 becomes 126. Null or empty input returns null.
	 */
	private String DecodeQRCode(String result) {
		if (result != null && !result.isEmpty()) {
			char[] chararray = result.toCharArray();
			for (int i = 0; i < chararray.length; ++i) {
				DPLog.println("DecodeQRCode " + i + ", : " + (int) chararray[i]);
				if (chararray[i] <= 2)
					chararray[i] += 127;
				chararray[i] -= 2;
			}
			return new String(chararray);
		}
		return null;
	}
	
	public List<String> getDoorList(String userName) {
 		DPLog.println("get door list from db");
		return DBEdit.getDoorList(this, userName);
	}
	
	/**
	 * Imports doors from a scanned QR string of at least 10 characters. The string is decoded once
	 * and must start with the expected prefix. The part after the first 10 decoded characters is
	 * decoded again and parsed as a JSON array of objects with "s" (door account) and "n" (room
	 * number). Room numbers are returned, and any non-matching input returns null.
	 */
	public List<String> getDoorList(String result, String strUserName) {
		DPLog.println("get door list " + result);
		//解析二维码
		if (result != null && !result.isEmpty() && result.length() >= 10) {
			String decodeResult = DecodeQRCode(result);
			if (decodeResult.startsWith("welvorix")) {
				List<String> ret = new ArrayList<String>();
				String tmp = decodeResult.substring(10);
				DPLog.println("parse qrcode111 " + tmp + ", tmp length=" + tmp.length());
				result = DecodeQRCode(tmp);
				DPLog.println("parse qrcode " + result);
				try {
					JSONArray jsonarray = new JSONArray(result);
					// An empty array returns null before the stored doors are touched, so the old
					// list survives.
					if (jsonarray == null || jsonarray.length() == 0) {
						DPLog.println("no door");
						return null;
					} else {
						// Clears this user's stored doors first, so the import replaces them. If
						// an entry fails to parse, the doors stored so far remain and the partial
						// list is returned.
						DBEdit.removeAllDoorName(this, strUserName);
						for (int i = 0; i < jsonarray.length(); ++i) {
							JSONObject json = jsonarray.getJSONObject(i);
							String doorAccount = json.getString("s");
							String roomNum = json.getString("n");
							DPLog.println("dooraccount= " + doorAccount + ", roomNum="+roomNum);
							ret.add(roomNum);
							DBEdit.setDoorName(this, "welvorix" + doorAccount, roomNum, strUserName);
						}
					}
				} catch (JSONException e) {
					DPLog.println(e.toString());
					e.printStackTrace();
				}
				return ret;
			} else {
				return null;
			}
		}
		return null;
	}

	public void removeAllDoorList() {
		DBEdit.removeAllDoorList(this);
	}
	
	/**
	 * Returns 0 when the message is handed to pjsip, -3 when there is no account, and -1 on any
	 * other failure.
	 */
	private int sendMsg(String msg, String remoteAccount) {
		int ret = -1;
		if (account == null) {
			ret = -3;
		} else {
			String remote = "sip:" + remoteAccount + "@203.0.113.10:8060";
			try {
				// pjsua2 accepts calls only from threads registered with the library; openDoor's
				// caller may be any thread.
				MyApp.ep.libRegisterThread("thread1");
			} catch (Exception e) {
				DPLog.println("发送消息异常 " + e.toString());
				e.printStackTrace();
			}

			try {
				if (accountinfo == null) {
					accountinfo = account.getInfo();
				}
			} catch (Exception e1) {
				DPLog.print(Log.INFO, e1.toString());
				e1.printStackTrace();
			}

			for (int k = 0; k < account.buddyList.size(); k++) {
				if (buddy != null) {
					if (account != null) {
						account.delBuddy(k);
					}
				}
			}

			// Each send creates a new buddy for the target URI and keeps it in the buddy field;
			// the message is sent through that buddy.
			BuddyConfig cfg = new BuddyConfig();
			cfg.setUri(remote);
			if (account != null) {

				buddy = account.addBuddy(cfg);
			} else {
				DPLog.println("not connect to server");
				return ret;
			}

			SendInstantMessageParam sm = new SendInstantMessageParam();
			sm.setContent(msg);
			try {
				DPLog.print(Log.INFO, "---------------Now time " + new Date().getTime());
				buddy.sendInstantMessage(sm);
			} catch (Exception e) {
				e.printStackTrace();
				return ret;
			}
			ret = 0;
		}

		return ret;
	}
	
	/**
	 * Creates a MessageManager entry for the key and blocks up to timeout ms for its value. It
	 * returns null if no entry was created, if nothing arrived, or if anything threw.
	 */
	private Object getRecv(String msg, long timeout) {
		Object obj = null;
		try {
			MessageManager msgInstance = MessageManager.CreateMessage(msg);
			if (msgInstance != null) {
				obj = msgInstance.recv(timeout);
				DPLog.println("recv instance msg " + obj);
			}

		} catch (Exception e) {
			DPLog.println(" getRecv Exception " + e.toString());
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * Screen-off takes the wake lock and screen-on releases it; ACTION_USER_PRESENT is only
	 * logged.
	 */
	@Override
	public void onReceive(Intent intent) {
		DPLog.println("myservice receive intent " + intent.getAction());
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			acquireWakeLock();
		} else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
			releaseWakeLock();
		}
	}

	public WebSocketConnection wsC = null;
	public WebSocketConnection wsReg = null;
	/**
	 * Login progress flags. UserServerConnected means the first socket opened, UserServerOnline
	 * means the user login was accepted, MsgServerConnected means the second socket opened, and
	 * MsgServerOnline means the message login was accepted. onClose resets all four when a session
	 * ends.
	 */
	private boolean isUserServerConnected = false;
	private boolean isUserServerOnline = false;
	private boolean isMsgServerConnected = false;
	private boolean isMsgServerOnline = false;

	private String mUserName;
	private String mPassword;
	private String mServerIP;
	private int mServerPort;
	/**
	 * When true, a dropped message-server session reconnects; LogoutFromMsgServer clears it.
	 */
	private boolean isRelogin = true;
	/**
	 * Starts the two-stage login. The salted SHA-1 password and the target are saved for onOpen
	 * and later reconnects, and isRelogin is re-enabled before wsC connects to port 15002.
	 */
	public void startLoginToMsgServer(String userName, String password) {
		mUserName = userName;
		mPassword = MyFunction.SHA1("<password-salt>" + password);

		mServerIP = SERVER_IP;
		mServerPort = 15002;

		isRelogin = true;

		try {
			wsC.connect("ws://" + mServerIP + ":" + mServerPort, this);
		} catch (WebSocketException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears isRelogin before disconnecting, so onClose does not reconnect; it also unregisters
	 * the SIP account.
	 */
	public void LogoutFromMsgServer() {
		DPLog.println("logout from server");
		isRelogin = false;
		if (wsC.isConnected()) {
			wsC.disconnect();
		}
		logout();
	}

	/**
	 * Encrypts with the message-server key. It is only meaningful once the second stage is
	 * connected, because before that wsC talks to the user server.
	 */
	public void sendMsgToMsgServer(final String msg) {
		DPLog.println(msg);
		try {
			wsC.sendBinaryMessage(MyFunction.AesEncodeMsgToByte(msg.getBytes()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The first open, with UserServerConnected false, is the user server and gets loginUser with
	 * user and password under the user-server key. The open after the reconnect is the message
	 * server and gets loginMsg with only the user under the message key.
	 */
	@Override
	public void onOpen() {
		DPLog.println("onOpen " + isUserServerConnected);
		if (isUserServerConnected) {
			isMsgServerConnected = true;
			JSONObject json = new JSONObject();
			try {
				json.put("cmd", "loginMsg");
				json.put("user", mUserName);
			} catch (JSONException e) {
				DPLog.println("json exception " + e.toString());
				return;
			}

			String tmp = json.toString();
			DPLog.println("login msg " + tmp);
			try {
				wsC.sendBinaryMessage(MyFunction.AesEncodeMsgToByte(tmp.getBytes()));
			} catch (Exception e) {
				DPLog.println("json exception " + e.toString());
			}
		} else {
			isUserServerConnected = true;
			JSONObject json = new JSONObject();

			try {
				json.put("cmd", "loginUser");
				json.put("user", mUserName);
				json.put("pwd", mPassword);
			} catch (JSONException e) {
				DPLog.println("json exception " + e.toString());
				return;
			}
			String tmp = json.toString();
			DPLog.println("login user " + mUserName);
			try {
				wsC.sendBinaryMessage(MyFunction.AesEncodeUserToByte(tmp.getBytes()));
			} catch (Exception e) {
				DPLog.println("json exception " + e.toString());
			}
		}
	}

	/**
	 * Decides the next step of the login chain from the flags. A dropped message-server session
	 * resets everything, broadcasts offline and restarts from the user server if isRelogin is set.
	 * A close after a successful user login moves on to port 15003. Any other close resets the
	 * flags and broadcasts closing.
	 */
	@Override
	public void onClose(int code, String reason) {
		DPLog.println("onClose " + code + ", reason " + reason + ", " + isMsgServerConnected);
		if (isMsgServerConnected) {
			isUserServerConnected = false;
			isMsgServerConnected = false;
			isUserServerOnline = false;
			isMsgServerOnline = false;
			sendBroadcast(new Intent("com.welvorix.offline.msgserver.noInternet"));
			if (isRelogin) {
				try {
					wsC.connect("ws://" + mServerIP + ":" + mServerPort, this);
				} catch (WebSocketException e) {
					e.printStackTrace();
				}
			}
		}  else if (isUserServerOnline) {
			// user server accepted the login, continue with the message server
			try {
				wsC.connect("ws://" + SERVER_IP + ":15003", this);
			} catch (WebSocketException e) {
				DPLog.println(e.toString());
			}
		} else {
			isUserServerConnected = false;
			isMsgServerConnected = false;
			isUserServerOnline = false;
			isMsgServerOnline = false;
			sendBroadcast(new Intent("com.welvorix.closing.msgserver"));
		}

		// Sends the stop broadcast that onDestroy deferred here.
		if (isexit) {
			sendBroadcast(new Intent("com.action.welvorix.stopService"));
		}
	}

	@Override
	public void onTextMessage(String payload) {
		DPLog.println("textmsg " + payload);
	}


	@Override
	public void onRawTextMessage(byte[] payload) {
		DPLog.println("rawtextmsg " + new String(payload));
	}


	/**
	 * The flags choose the decryption key. Once the message server is connected after a successful
	 * user login, frames use the message key and go to DisPatchMsg. Otherwise they are treated as
	 * user-server replies, where only loginUserAck is handled.
	 */
	@Override
	public void onBinaryMessage(byte[] payload) {
		if (isMsgServerConnected && isUserServerOnline) {
			String msg = null;
			try {
				msg = new String(MyFunction.AesDecodeMsgToByte(payload));
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (msg != null) {
				DPLog.println("recv msg from msg server " + msg);
				DisPatchMsg(msg);
			}
		} else {
			String msg = null;
			try {
				msg = new String(MyFunction.AesDecodeUserToByte(payload));
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (msg != null) {
				DPLog.println("recv msg from user server " + msg);
				JSONObject json = null;
				String cmd = null;
				try {
					json = new JSONObject(msg);
					cmd = json.getString("cmd");
				} catch (JSONException e) {
					DPLog.println("json exception " + e.toString());
				}
				if (cmd == null) {
					DPLog.println("recv json error");
					return;
				} else if (cmd.equals("loginUserAck")) {
					String result = null;
					try {
						result = json.getString("result");
					} catch (JSONException e) {
						DPLog.println(e.toString());
					}

					// Disconnecting on success is what triggers onClose to open the message-server
					// connection.
					if ("success".equals(result)) {
						DPLog.println("login user server success " + wsC.isConnected());
						isUserServerOnline = true;
						if (wsC.isConnected()) {
							wsC.disconnect();
						}
						return;
					} else {
						// On rejection, the "authority fail" reason is replaced with a localised
						// string. The socket is closed, and onClose, with no online flag set,
						// broadcasts closing.
						isUserServerOnline = false;
						String reason = null;
						try {
							reason = json.getString("reason");
							if ("authority fail".equals(reason)) {
								reason = getString(R.string.loginuser_authority_fail);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (wsC.isConnected()) {
							wsC.disconnect();
						}
						Intent errorIntent = new Intent("com.welvorix.offline.msgserver.noInternet");
						errorIntent.putExtra("reason", reason);
						sendBroadcast(errorIntent);
						if (wsC.isConnected()) {
							wsC.disconnect();
						}
					}
				}
			}
			// Reached for every user-server frame except an accepted login, which returned above.
			isUserServerOnline = false;
		}
	}

	/**
	 * Handles the loginMsgAck itself and passes every other command to handleBindAck. Invalid JSON
	 * or a missing cmd is only logged.
	 */
	private void DisPatchMsg(String msg) {
		JSONObject json = null;
		try {
			json = new JSONObject(msg);
		} catch (JSONException e) {
			DPLog.println(e.toString());
		}

		if (json == null) {
			DPLog.println("invalid json " + msg);
		} else {
			String cmd = null;
			try {
				cmd = json.getString("cmd");
			} catch (JSONException e) {
				DPLog.println(e.toString());
			}
			if (cmd == null) {
				DPLog.println("cmd not found");
			} else if ("loginMsgAck".equals(cmd)) {
				String result = null;
				try {
					result = json.getString("result");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				DPLog.println("msg result " + result);

				if (result != null && "success".equals(result)) {
					DPLog.println("login msg server success");
					isMsgServerOnline = true;

					sendBroadcast(new Intent("com.welvorix.online.msgserver"));

					// SIP registration starts only after both server logins succeed, using the
					// same user name.
					startLoginToSipServer(mUserName);

				} else {
					isMsgServerOnline = false;

					Intent errorIntent = new Intent("com.welvorix.offline.msgserver.noInternet");
					errorIntent.putExtra("reason", result);
					sendBroadcast(errorIntent);


				}
			} else {
				handleBindAck(msg);
			}
		}
	}

	/**
	 * Turns getbind, bind and disbind replies into broadcasts. A missing field makes getString
	 * throw, which is caught and leaves nothing broadcast.
	 */
	private void handleBindAck(String msg) {
		JSONObject json = null;
		try {
			json = new JSONObject(msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (json != null) {
			try {
				String cmd = json.getString("cmd");
				String result;
				String reason;
				Intent intent;
				if (cmd != null) {
					if ("getbindAck".equals(cmd)) {
						result = json.getString("result");
						if (result != null) {
							if ("success".equals(result)) {
								JSONArray arr = json.getJSONArray("dev");
								// An empty device array on success broadcasts nothing. A non-empty
								// one is sent in reverse of the server's order.
								if (arr.length() > 0) {
									ArrayList<String> deviceList = new ArrayList<String>();
									for (int i = 0; i < arr.length(); i++) {
										String device = (String)arr.get(i);
										deviceList.add(device);
									}
									Collections.reverse(deviceList);
									intent = new Intent("com,welvorix.userserver.getBindDevice.success");
									intent.putStringArrayListExtra("deviceList", deviceList);
									sendBroadcast(intent);
									return;
								}
							} else {
								reason = json.getString("reason");
								intent = new Intent("com,welvorix.userserver.getBindDevice.fail");
								intent.putExtra("reason", reason);
								sendBroadcast(intent);
							}
						}
					} else if ("bindAck".equals(cmd)) {
						result = json.getString("result");
						if (result != null) {
							if ("success".equals(result)) {
								intent = new Intent("com.welvorix.userserver.bindDevice.success");
								sendBroadcast(intent);
							} else {
								reason = json.getString("reason");
								intent = new Intent("com.welvorix.userserver.bindDevice.fail");
								intent.putExtra("reason", reason);
								sendBroadcast(intent);
							}
						}
					} else if ("disbindAck".equals(cmd)) {
						result = json.getString("result");
						if (result != null) {
							if ("success".equals(result)) {
								intent = new Intent("com.welvorix.userserver.disbindDevice.success");
								sendBroadcast(intent);
							} else {
								reason = json.getString("reason");
								intent = new Intent("com.welvorix.userserver.disbindDevice.fail");
								intent.putExtra("reason", reason);
								sendBroadcast(intent);
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Opens a one-shot wsReg connection to the user server and asks for a verification code for
	 * the number. The first binary reply is turned into a success or fail broadcast, and the
	 * socket is closed whatever that reply held.
	 */
	public void getCodeFromUserServer(final String PhoneNumber) {
		int port = 15002;
		try {
			wsReg.connect("ws://" + SERVER_IP + ":" + port, new WebSocket.ConnectionHandler() {
				@Override
				public void onTextMessage(String payload) {
				}

				@Override
				public void onRawTextMessage(byte[] payload) {
				}

				@Override
				public void onOpen() {
					JSONObject json = new JSONObject();

					try {
						json.put("cmd", "getVerificationCode");
						json.put("user", PhoneNumber);
					} catch (JSONException e) {
						DPLog.println("json exception " + e.toString());
						return;
					}
					String tmp = json.toString();
					DPLog.println("register user " + tmp);
					try {
						wsReg.sendBinaryMessage(MyFunction.AesEncodeUserToByte(tmp.getBytes()));
					} catch (Exception e) {
						DPLog.println("json exception " + e.toString());
					}
				}

				@Override
				public void onClose(int code, String reason) {
				}

				@Override
				public void onBinaryMessage(byte[] payload) {
					String msg = null;
					try {
						msg = new String(MyFunction.AesDecodeUserToByte(payload));
					} catch (Exception e) {
						e.printStackTrace();
					}
					DPLog.println("recv register result " + msg);
					if (msg != null) {
						JSONObject json = null;
						try {
							json = new JSONObject(msg);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (json != null) {
							try {
								String cmd = json.getString("cmd");
								if (cmd != null && cmd.equals("getVerificationCodeAck")) {
									String result = json.getString("result");
									if (result != null) {
										if (result.equals("success")) {
											Intent intent = new Intent("com.welvorix.userserver.getRegisterCode.success");
											sendBroadcast(intent);
										} else {
											String reason = json.getString("reason");
											Intent intent = new Intent("com.welvorix.userserver.getRegisterCode.fail");
											if ("tel is required".equals(reason)) {
												reason = getString(R.string.tel_is_required);
											}
											intent.putExtra("reason", reason);
											sendBroadcast(intent);
										}
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}

					wsReg.disconnect();
				}
			});
		} catch (WebSocketException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the salted SHA-1 password in the shared mPassword field, overwriting any value set by
	 * a login. It then sends regUser over a one-shot wsReg connection. Known failure reasons are
	 * replaced with localised strings, and other reasons are passed on verbatim.
	 */
	public void registerToUserServer(final String userName, String password, final String strcode) {

		int port = 15002;

		try {
			mPassword = MyFunction.SHA1("<password-salt>" + password);
			wsReg.connect("ws://" + SERVER_IP + ":" + port, new WebSocket.ConnectionHandler() {
				@Override
				public void onTextMessage(String payload) {
				}

				@Override
				public void onRawTextMessage(byte[] payload) {
				}

				@Override
				public void onOpen() {
					JSONObject json = new JSONObject();

					try {
						json.put("cmd", "regUser");
						json.put("user", userName);
						json.put("pwd", mPassword);
						json.put("code", strcode);
					} catch (JSONException e) {
						DPLog.println("json exception " + e.toString());
						return;
					}
					String tmp = json.toString();
					DPLog.println("register user " + userName);
					try {
						wsReg.sendBinaryMessage(MyFunction.AesEncodeUserToByte(tmp.getBytes()));
					} catch (Exception e) {
						DPLog.println("json exception " + e.toString());
					}
				}

				@Override
				public void onClose(int code, String reason) {
				}

				@Override
				public void onBinaryMessage(byte[] payload) {
					String msg = null;
					try {
						msg = new String(MyFunction.AesDecodeUserToByte(payload));
					} catch (Exception e) {
						e.printStackTrace();
					}
					DPLog.println("recv register result " + msg);
					if (msg != null) {
						JSONObject json = null;
						try {
							json = new JSONObject(msg);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (json != null) {
							try {
								String cmd = json.getString("cmd");
								if (cmd != null && cmd.equals("regUserAck")) {
									String result = json.getString("result");
									if (result != null) {
										if (result.equals("success")) {
											Intent intent = new Intent("com.welvorix.userserver.register.success");
											sendBroadcast(intent);
										} else {
											String reason = json.getString("reason");
											Intent intent = new Intent("com.welvorix.userserver.register.fail");
											if ("username exists".equals(reason)) {
												reason = getString(R.string.username_exists);
											} else if ("wrong verification code".equals(reason)) {
												reason = getString(R.string.wrong_verification_code);
											} else if ("expired verification code".equals(reason)) {
												reason = getString(R.string.expired_verification_code);
											} else if ("password is required".equals(reason)) {
												reason = getString(R.string.password_is_required);
											}
											intent.putExtra("reason", reason);
											sendBroadcast(intent);
										}
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}

					wsReg.disconnect();
				}
			});
		} catch (WebSocketException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same one-shot pattern as registration but with resetPassword. mPassword is also overwritten
	 * here, and the socket is closed after the first reply.
	 */
	public void mofityToUserServer(final String userName, String password, final String strcode) {
		int port = 15002;
		try {
			mPassword = MyFunction.SHA1("<password-salt>" + password);
			wsReg.connect("ws://" + SERVER_IP + ":" + port, new WebSocket.ConnectionHandler() {
				@Override
				public void onTextMessage(String payload) {
				}

				@Override
				public void onRawTextMessage(byte[] payload) {
				}

				@Override
				public void onOpen() {
					JSONObject json = new JSONObject();

					try {
						json.put("cmd", "resetPassword");
						json.put("user", userName);
						json.put("pwd", mPassword);
						json.put("code", strcode);
					} catch (JSONException e) {
						DPLog.println("json exception " + e.toString());
						return;
					}
					String tmp = json.toString();
					DPLog.println("register user " + userName);
					try {
						wsReg.sendBinaryMessage(MyFunction.AesEncodeUserToByte(tmp.getBytes()));
					} catch (Exception e) {
						DPLog.println("json exception " + e.toString());
					}
				}

				@Override
				public void onClose(int code, String reason) {
				}

				@Override
				public void onBinaryMessage(byte[] payload) {
					String msg = null;
					try {
						msg = new String(MyFunction.AesDecodeUserToByte(payload));
					} catch (Exception e) {
						e.printStackTrace();
					}
					DPLog.println("recv reset result " + msg);
					if (msg != null) {
						JSONObject json = null;
						try {
							json = new JSONObject(msg);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (json != null) {
							try {
								String cmd = json.getString("cmd");
								if (cmd != null && cmd.equals("resetPasswordAck")) {
									String result = json.getString("result");
									if (result != null) {
										if (result.equals("success")) {
											Intent intent = new Intent("com.welvorix.userserver.motify.success");
											sendBroadcast(intent);
										} else {
											String reason = json.getString("reason");
											Intent intent = new Intent("com.welvorix.userserver.motify.fail");
											if ("username not exists".equals(reason)) {
												reason = getString(R.string.username_not_exists);
											} else if ("wrong verification code".equals(reason)) {
												reason = getString(R.string.wrong_verification_code);
											} else if ("expired verification code".equals(reason)) {
												reason = getString(R.string.expired_verification_code);
											}
											intent.putExtra("reason", reason);
											sendBroadcast(intent);
										}
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}

					wsReg.disconnect();
				}
			});
		} catch (WebSocketException e) {
			e.printStackTrace();
		}
	}

	/**
	 * These build their request JSON by string concatenation and send it encrypted over the
	 * message-server connection. The acks come back through DisPatchMsg into handleBindAck.
	 */
	private void getbindDevice() {
		sendMsgToMsgServer("{\"cmd\":\"getbind\"}");
	}

	private void bindDevice(String device) {
		sendMsgToMsgServer("{\"cmd\":\"bind\", \"devid\":\"" + device + "\"}");
	}

	private void disbindDevice(String device) {
		sendMsgToMsgServer("{\"cmd\":\"disbind\", \"devid\":\"" + device + "\"}");
	}

}
