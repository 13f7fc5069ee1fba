/*
 * Drives a door-phone intercom screen. It shows an incoming SIP call from a door device with
 * ringing and vibration, and lets the user answer or hang up, monitor a chosen door, switch the
 * speaker and send an unlock command. SIP callbacks from DPSipObserver and intents from
 * MsgCallbackReceiver are turned into Handler messages, so view and call-state changes run in
 * MyHandler on the main thread. Shared flags (mIsCalling, isIncomingCall, deviceId and the two
 * click guards) tie clicks, callbacks and onResume together. The selected door is kept through
 * ManageUtil as an index into its device list, and onCreate exits at once if DPSipService is not
 * running.
 */
package com.sdk.dpcloudtalk.activity;

import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welvorix.doorphone.noregisteredversion.R;
import com.welvorix.dpsiplib.broadcast.MsgCallbackReceiver;
import com.welvorix.dpsiplib.broadcast.Msgcallback;
import com.welvorix.dpsiplib.pjsua.DPSipObserver;
import com.welvorix.dpsiplib.pjsua.DPSipObserver.DPSipInterface;
import com.welvorix.dpsiplib.service.DPSipService;
import com.welvorix.dpsiplib.utils.DPLog;
import com.welvorix.dpsiplib.utils.NetWorkUntil;
import com.sdk.dpcloudtalk.util.DPHandlerMessage;
import com.sdk.dpcloudtalk.util.ManageUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CallinActivity extends BaseActivity implements OnClickListener,Msgcallback,DPSipInterface{
	/**
	 * Posted by both unlock buttons; the handler resolves the target account (the caller or the
	 * selected door) and calls openDoor on it.
	 */
	private static final int MSG_OPEN_LOCK_START = 2100;
	
	/**
	 * Set to this screen in onCreate; nothing in this class resets it.
	 */
	public static CallinActivity instance = null;
	/**
	 * Last TelephonyManager CALL_STATE_* value read in onReceive, kept in a public static field.
	 */
	public static int mPhoneStatus = 0;
	private MsgCallbackReceiver mReceiver;

	private LinearLayout mLayoutCallin = null;
	private LinearLayout mLayoutNoCallin = null;
	private Button mTvDevice = null;
	private ImageView mImgbtnSpeaker = null;
	private LinearLayout mLayoutAnswer = null;
	private ImageView mImgbtnAnswer = null;
	private LinearLayout mLayoutUnlock = null;
	private ImageView mImgbtnUnlock = null;
	private LinearLayout mLayoutUnlockCallin = null;
	private ImageView mImgbtnUnlockCallin = null;
	private LinearLayout mLayoutMonitor = null;
	private ImageView mImgbtnMonitor = null;
	private TextView callstatus = null;
	private TextView callhint = null;
	private SurfaceView mSurfaceView = null;
	private ListView mLvDeviceList = null;
	/**
	 * Index of the selected door in ManageUtil's device list, or -1 when none is bound. It picks
	 * the hint in showHangupView and whether the unlock and monitor buttons are enabled. Locals
	 * with the same name in onClick, MyHandler and setDeviceList shadow it.
	 */
	private int deviceId = -1;
	private Dialog dialog = null;
	/**
	 * Posted 200 ms after a device-list click to dismiss the dialog.
	 */
	private final int CLOSE_DIALOG = 110;
	/**
	 * True only while setDeviceList replays the saved selection, so that replay does not close the
	 * dialog that has just opened.
	 */
	private boolean isInitDialog = false;
	private MyHandler mHandler = null;
	private Timer timer = null;
	private TimerTask timertask = null;
	/**
	 * Ring timeout in ms for an unanswered incoming call, passed to startTime.
	 */
	private long TIMEOUT_TIME = 60 * 1000;
	private long CALLINT_TIMEOUT = 180 * 1000;
	/**
	 * Vibrator.vibrate reads these as alternating off/on times in ms, starting with a wait: 800
	 * off, 50 on, 400 off, 30 on. A repeat index of 0 loops the pattern until stopTime cancels the
	 * vibrator.
	 */
	private long[] mVibrateTime = {800,50,400,30};
	private Vibrator vibrator = null;
	/**
	 * Set true in onCreate once the service exists, and changed by the offline/online broadcasts.
	 * The monitor button only calls out while it is true.
	 */
	public static boolean mIsOnLine = false;
	/**
	 * Handler codes for broadcast and SIP callback events; the two *_ENABLED codes re-arm the
	 * click guards after a delay.
	 */
	private final int MSG_OPEN_LOCK = 2001;
	private final int MSG_OPENLOCK_ENABLED = 2008;
	private final int MSG_CALLACCEPT_ENABLED = 2009;
	private final int MSG_LOGIN_STATUS_OFFLINE = 2013;
	private final int MSG_LOGIN_STATUS_ONLINE = 2014;
	private final int MSG_NEW_PHONE_CALL = 2015;
	private final int MSG_CALLING_START = 2020;
	private final int MSG_CALLING_END = 2021;
	private final int MSG_CALLING_STATE = 2022;
	
	/**
	 * True from ringing, monitoring or answering until a hangup or call end. It decides whether
	 * clicks, going offline and phone events must hang up first.
	 */
	private boolean mIsCalling = false;
	/**
	 * Caller account from IncomingCall. It is the unlock target while isIncomingCall is set.
	 */
	private String mRemoteAccount = null;

	/**
	 * Toggled by the speaker button; true means OpenSpeaker was the last call made.
	 */
	private boolean mIsVoicePermit = true;

	/**
	 * Created lazily in showRingView; released and nulled when stopped, so the next ring creates a
	 * new player.
	 */
	private MediaPlayer mRingbell = null;
	
	private AudioManager mAudioManager =null;
	
	/**
	 * Debounce for the buttons. Monitor uses the 10 s value, but MSG_CALLING_START or
	 * MSG_CALLING_END re-arm the guard 1 s after they arrive.
	 */
	private final int BTN_TIMEOUT = 1000;
	private final int BTN_TOUCHPANAL_OFFLINE_TIMEOUT = 10 * 1000; 
	/**
	 * While a guard is false, its buttons only show a "click later" toast.
	 */
	private boolean mOpenlockEnabled = true;
	private boolean mCallAcceptEnabled= true;
	private String islogin = null;
	
	ManageUtil mManageUtil = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or requestWindowFeature throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_callin);
		instance = this;
		mHandler = new MyHandler();
		mManageUtil = new ManageUtil(this);
		init_view();
		vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
		
		
		// Without a running SIP service the screen cannot work. APP_EXIT logs out and finishes,
		// and isRestart makes it open LaunchActivity instead of killing the process. The receiver
		// and audio manager are only set up when the service exists.
		if (DPSipService.getInstance() == null) {
			DPLog.println("restart!!!");
			isRestart = true;
			// Posted rather than handled directly, so the exit runs only after onCreate has
			// returned.
			mHandler.sendEmptyMessageDelayed(DPHandlerMessage.APP_EXIT,10);
		}else {
			mIsOnLine = true;
			mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// Starts with the speaker on, matching the default mIsVoicePermit of true.
			OpenSpeaker();
			mReceiver = new MsgCallbackReceiver(this);
			mReceiver.addFilter(Intent.ACTION_SCREEN_ON);
			mReceiver.addFilter(Intent.ACTION_SCREEN_OFF);
			mReceiver.addFilter(Intent.ACTION_USER_PRESENT);
			mReceiver.addFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			mReceiver.addFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
			
			registerReceiver(mReceiver, mReceiver.getFilter());
			// Routes IncomingCall, callingStart, callingEnd and callingstate from the SIP layer to
			// this screen.
			DPSipObserver.getInstance().setListener(this);
		}
	}
	private void init_view(){
		mLayoutCallin = (LinearLayout) findViewById(R.id.callin);
		mLayoutNoCallin = (LinearLayout) findViewById(R.id.no_callin);
		mTvDevice = (Button) findViewById(R.id.callin_device_list);
		callstatus = (TextView) findViewById(R.id.callstatus);
		callhint = (TextView) findViewById(R.id.tv_callstatus);
		mSurfaceView = (SurfaceView) findViewById(R.id.ViewForDec);
		mLayoutAnswer = (LinearLayout) findViewById(R.id.layout_answer);
		mImgbtnAnswer = (ImageView) findViewById(R.id.imgbtn_answer);
		mImgbtnSpeaker = (ImageView) findViewById(R.id.imgbtn_speaker);
		mLayoutUnlock = (LinearLayout) findViewById(R.id.layout_unlock);
		mImgbtnUnlock = (ImageView) findViewById(R.id.imgv_unlock);
		mLayoutUnlockCallin = (LinearLayout) findViewById(R.id.layout_unlock_callin);
		mImgbtnUnlockCallin = (ImageView) findViewById(R.id.imgv_unlock_callin);
		mLayoutMonitor = (LinearLayout) findViewById(R.id.layout_monitor);
		mImgbtnMonitor = (ImageView) findViewById(R.id.imgv_monitor);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		LayoutParams lp = mSurfaceView.getLayoutParams();
		
		lp.width = dm.widthPixels;
		// Keeps a 4:3 video area at full screen width; for example, 1080 px wide gives 1080*3/4 =
		// 810 px tall.
		lp.height = lp.width * 3/4;
		mSurfaceView.setLayoutParams(lp);
	}
	
	private void setSpeakerphoneOn(boolean on){
		DPLog.println("setSpeakerphoneOn "+on);
		if (on) {
				mAudioManager.setSpeakerphoneOn(true);
		}else {
			mAudioManager.setSpeakerphoneOn(false);
			// With the speaker off, audio is routed to the earpiece and the volume keys control
			// the voice-call stream.
			mAudioManager.setRouting(AudioManager.MODE_NORMAL, AudioManager.ROUTE_EARPIECE, AudioManager.ROUTE_ALL);
			setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
			mAudioManager.setMode(AudioManager.MODE_IN_CALL);
		}
		
	} 
	@Override
	public void onClick(View v) {
		DPLog.println("click button "+v.getId());
		switch (v.getId()) {
		case R.id.callin_device_list:
			// The door list only opens when a door is already selected.
			if(-1 != mManageUtil.getDeviceId()){
				showDeviceList();
			}
			break;
		case R.id.callin_imgbtn_setting:
			// Leaving for settings ends any active call and resets the idle view first.
			if (mIsCalling) {
				hangupCall();
			}
			showHangupView();
			mIsCalling = false;
			Intent intent = new Intent(CallinActivity.this, SettingActivity.class);
			startActivity(intent);
			break;
		case R.id.layout_unlock:
			if(!mOpenlockEnabled){
				showToast(getString(R.string.main_click_later));
				break;
			}
			mOpenlockEnabled = false;
			mHandler.sendEmptyMessageDelayed(MSG_OPENLOCK_ENABLED, BTN_TIMEOUT);
			// False makes the MSG_OPEN_LOCK result reset callstatus rather than callhint.
			isUnlockCalling = false;
			// During an incoming call the message names the caller; otherwise it uses the text of
			// the door button.
			if(isIncomingCall){
				callstatus.setText(getString(R.string.have_been_to)+
						mManageUtil.changeDeviceName(mRemoteAccount) + getString(R.string.send_unlock));
			}else{
				callstatus.setText(getString(R.string.have_been_to)+
						mTvDevice.getText().toString().trim() + getString(R.string.send_unlock));
			}
			callstatus.setVisibility(View.VISIBLE);
			mHandler.sendEmptyMessage(MSG_OPEN_LOCK_START);
			break;
            
		case R.id.layout_monitor:
			if(!mCallAcceptEnabled){
				showToast(getString(R.string.main_click_later));
				break;
			}
			if(mIsOnLine){
				List<String> data = mManageUtil.getDeviceList();
				// The local deviceId shadows the field; both come from ManageUtil, and -1 means no
				// door, so nothing is called.
				int deviceId = mManageUtil.getDeviceId();
				if(-1 != deviceId){
					mCallAcceptEnabled = false;
					mHandler.sendEmptyMessageDelayed(MSG_CALLACCEPT_ENABLED,BTN_TOUCHPANAL_OFFLINE_TIMEOUT);
					// Makes showAcceptView show the "calling <door>..." text once and then clear
					// the flag.
					isWaitMonitor = true;
					showAcceptView();
					// Calls out to the account at the selected index and hands over the surface so
					// remote video can be drawn.
					DPSipService.getInstance().callout(data.get(deviceId), mSurfaceView.getHolder());
					mIsCalling = true;
				}
			}
			break;
		case R.id.layout_answer:
			if(!mCallAcceptEnabled){
				showToast(getString(R.string.main_click_later));
				break;
			}
			mCallAcceptEnabled = false;
			mHandler.sendEmptyMessageDelayed(MSG_CALLACCEPT_ENABLED, BTN_TIMEOUT);
			showAcceptView();
			// showAcceptView runs first, so the ring stops and answering is disabled before the
			// SIP accept.
			acceptCall();
			break;
		case R.id.layout_dropped:
			if(!mCallAcceptEnabled){
				showToast(getString(R.string.main_click_later));
				break;
			}
			mCallAcceptEnabled = false;
			// The hangup only goes to the SIP service during a call, but the idle view is always
			// restored.
			if(mIsCalling ){
				DPLog.println("hangupCall 正常挂断");
				hangupCall();
			}
			showHangupView();
			mHandler.sendEmptyMessageDelayed(MSG_CALLACCEPT_ENABLED, BTN_TIMEOUT);
			mIsCalling = false;
			break;
		case R.id.layout_unlock_callin:
			if(!mOpenlockEnabled){
				showToast(getString(R.string.main_click_later));
				break;
			}
			mOpenlockEnabled = false;
			mHandler.sendEmptyMessageDelayed(MSG_OPENLOCK_ENABLED, BTN_TIMEOUT);
			// True makes the unlock result clear callhint, the hint shown inside the call layout.
			isUnlockCalling = true;
			callhint.setText(getString(R.string.have_been_to)+
					mTvDevice.getText().toString().trim() + getString(R.string.send_unlock));
			
			mHandler.sendEmptyMessage(MSG_OPEN_LOCK_START);
			break;
		case R.id.layout_speaker:
			// A selected icon marks the speaker as off.
			mIsVoicePermit = !mIsVoicePermit;
			if (mIsVoicePermit) {
			OpenSpeaker();
	        mImgbtnSpeaker.setSelected(false);
			}else {
			CloseSpeaker();	
			mImgbtnSpeaker.setSelected(true);
			}
			break;
			
		}
	}
	private void showAcceptView() {
		// Answering or monitoring silences the ring; the player is released and nulled so
		// showRingView makes a new one.
		if (mRingbell != null && mRingbell.isPlaying()) {  
			mRingbell.stop();  
			mRingbell.release(); 
			mRingbell = null;
		}
		
		mIsCalling = true;
		mSurfaceView.setVisibility(View.VISIBLE);
		// Links the surface's lifecycle to the SIP service's video callback before the call uses
		// it.
		mSurfaceView.getHolder().addCallback(DPSipService.getInstance().getCallback());
		mSurfaceView.setRotation(0.0f);
		
		mLayoutCallin.setVisibility(View.VISIBLE);
		mLayoutNoCallin.setVisibility(View.INVISIBLE);
		if(isWaitMonitor){
			callstatus.setText(getString(R.string.call_ing) + mTvDevice.getText().toString().trim() + "...");
			callstatus.setVisibility(View.VISIBLE);
			isWaitMonitor = false;
		}else{
			callstatus.setVisibility(View.INVISIBLE);
		}
		
		// The answer button stays disabled during a call until showRingView enables it again.
		mLayoutAnswer.setEnabled(false);
		mImgbtnAnswer.setEnabled(false);
		
	}
	
	private void showRingView(){
		mIsCalling = true;
		mLayoutCallin.setVisibility(View.VISIBLE);
		mLayoutNoCallin.setVisibility(View.INVISIBLE);
		callstatus.setText(mManageUtil.changeDeviceName(mRemoteAccount) + getString(R.string.call_in));
		callstatus.setVisibility(View.VISIBLE);
		 
		// Reuses a player that is still held; otherwise it creates one. It loops until
		// showAcceptView, APP_EXIT or MSG_CALLING_END (with a non-null reason) stops it.
		if (mRingbell == null) {
			mRingbell = MediaPlayer.create(this, R.raw.ringin);
		}
		mRingbell.setLooping(true); 
		mRingbell.start();
		
		mLayoutAnswer.setEnabled(true);
		mImgbtnAnswer.setEnabled(true);
	}
	private void showHangupView(){
		mLayoutCallin.setVisibility(View.INVISIBLE);
		mLayoutNoCallin.setVisibility(View.VISIBLE);
		// Uses the field deviceId: a bound door shows "no call", and none shows the no-bind hint.
		if(deviceId != -1){
			callstatus.setText(R.string.no_call);
			callstatus.setVisibility(View.VISIBLE);
		}else {
			callstatus.setText(R.string.door_no_bind);
			callstatus.setVisibility(View.VISIBLE);
		}
		mSurfaceView.setVisibility(View.GONE);
	}

	//接听电话
	public void acceptCall(){
		// Cancels the ring timeout and the vibration before the SIP accept.
		stopTime();
		DPSipService.getInstance().acceptCall(mSurfaceView.getHolder());
	}
	
	//挂断电话
	public void hangupCall(){
		// Also cancels any pending ring timeout and the vibration.
		stopTime();
		DPSipService.getInstance().callHangup();
	}
	/**
	 * Message codes: DPHandlerMessage's INCOMING_CALL, TIMEOUT (the ring timeout from the timer)
	 * and APP_EXIT (leave the screen), and this screen's own constants.
	 */
	class MyHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			DPLog.print( Log.INFO, "handlermessage " + msg.what +", arg1= "+msg.arg1);
			switch (msg.what) {
			case DPHandlerMessage.INCOMING_CALL:
				// Brings this screen to the front. CLEAR_TOP removes activities above it, and
				// NEW_TASK is needed because the start uses the application context. The ring view
				// is shown on this instance directly.
				Intent intent = new Intent(getApplicationContext(),CallinActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				startActivity(intent);
				showRingView();
				mIsCalling = true;
				// An incoming call not answered within 60 s is hung up by TIMEOUT.
				startTime(TIMEOUT_TIME);
				// After startTime, whose stopTime would cancel the vibration.
				vibrator.vibrate(mVibrateTime, 0);
				isIncomingCall = true;
				
				break;
			case DPHandlerMessage.TIMEOUT:
				// Fires when the 60 s ring timer expires without an answer.
				hangupCall();
				showHangupView();
				break;
			case DPHandlerMessage.APP_EXIT:
				mIsExit = true;
				// If still ringing, the ring is stopped and the call rejected; otherwise an active
				// call is hung up.
				if (mRingbell != null && mRingbell.isPlaying()) {
					mRingbell.stop();
					mRingbell.release();
					mRingbell = null;
					hangupCall();
					mIsCalling = false;
				}else if (mIsCalling) {
					hangupCall();
				}
				// Logs out and stops the SIP service, so the next onCreate finds no instance.
				if (DPSipService.getInstance() != null) {
					DPSipService.getInstance().logout();
					stopService(new Intent(Intent.ACTION_MAIN).setClass(CallinActivity.this, DPSipService.class));
				}
				if (isRestart) {
					startActivity(new Intent(CallinActivity.this, LaunchActivity.class));
				}
				finish();
				break;
			case CLOSE_DIALOG:
				if(dialog != null){
					dialog.dismiss();
					dialog = null;
				}
				break;
			case MSG_OPEN_LOCK:
				DPLog.println("revc instace openlock "+msg.arg1);
				// arg1 is 1 for success and 0 for failure. A timeout (2) shows no toast but still
				// resets the text.
				if(msg.arg1 == 1){
					showToast(getString(R.string.unlock_success));
				}else if(msg.arg1 == 0){
					showToast(getString(R.string.unlock_fail));
				}
				if(!isUnlockCalling){
					callstatus.setText(R.string.no_call);
					callstatus.setVisibility(View.VISIBLE);
				}else{
					callhint.setText("");
				}
				break;
			case MSG_OPENLOCK_ENABLED:
				mOpenlockEnabled = true;
				break;
			case MSG_CALLACCEPT_ENABLED:
				mCallAcceptEnabled = true;
				break;
			case MSG_LOGIN_STATUS_OFFLINE:
				DPLog.print( Log.INFO, "sip offline!!!");
				mIsOnLine = false;
				// Losing the SIP login ends any call and returns to the idle view.
				if (mIsCalling) {
					showHangupView();
					hangupCall();
				}
				
				break;
			case MSG_LOGIN_STATUS_ONLINE:
				DPLog.print( Log.INFO, "sip online");
				mIsOnLine = true;
				break;
			case MSG_NEW_PHONE_CALL:
				// Sent for screen-off and for a phone call going off-hook; either one ends the
				// intercom call.
				if (mIsCalling) {
					showHangupView();
					hangupCall();
				}
				break;
			case MSG_CALLING_START:
				showAcceptView();
				// Re-arms the answer/monitor guard 1 s after the call starts, earlier than the 10
				// s monitor timeout.
				mHandler.sendEmptyMessageDelayed(MSG_CALLACCEPT_ENABLED, BTN_TIMEOUT);
				break;
			case MSG_CALLING_END:
				// The ring is only stopped when callingEnd gave a reason; the timer, vibration and
				// call flag are reset in every case.
				if (msg.obj != null  && mRingbell != null && mRingbell.isPlaying()) {  
					mRingbell.stop();  
					mRingbell.release(); 
					mRingbell = null;
				}
				stopTime();
				mIsCalling = false;
				showHangupView();
				mHandler.sendEmptyMessageDelayed(MSG_CALLACCEPT_ENABLED, BTN_TIMEOUT);
				break;
			case MSG_CALLING_STATE:
				if(msg.obj != null ){
					DPLog.print(Log.INFO, (String)msg.obj);
				}
				break;
			case MSG_OPEN_LOCK_START:
				List<String> data = mManageUtil.getDeviceList();
				int deviceId = mManageUtil.getDeviceId();
				String remoteUser = "";
				// The caller wins while an incoming call is flagged; otherwise the selected door
				// is used, and if neither applies the target stays as initialised.
				if (isIncomingCall){
					remoteUser = mRemoteAccount;
				}else if(-1 != deviceId){
					remoteUser = data.get(deviceId);
					
				}
				DPSipService.getInstance().openDoor(remoteUser);
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}
	private void startTime(long time){
		DPLog.println("start time "+ 
				(timer == null) +", "+ (timertask == null));
		// Clearing first means both timer and task are always null here. A cancelled Timer cannot
		// be rescheduled, so new ones are made each time.
		stopTime();
		if (timer == null) {
			timer = new Timer();
		}
		if (timertask == null) {
			timertask = new TimerTask() {
				@Override
				public void run() {
					// Runs on the Timer's own thread, so it only posts TIMEOUT to the handler.
					mHandler.sendEmptyMessage(DPHandlerMessage.TIMEOUT);
				}
			};
		}
		timer.schedule(timertask, time);
	}
	
	private void stopTime(){
		DPLog.println("stop time "+(timer == null)+", "+(timertask==null));
		if (timer != null) {
			// Timer.cancel drops any task still scheduled; nulling the fields makes startTime
			// build fresh ones.
			timer.cancel();
			timer = null;
		}
		if (timertask != null) {
			timertask.cancel();
			timertask = null;
		}
		if (vibrator != null) {
			// Stopping the timer also stops the ring vibration, which is why INCOMING_CALL
			// vibrates after startTime.
			vibrator.cancel();
		}
	}
	@Override
	protected void onResume() {
		final String username = mManageUtil.getUserName();
		if(username != null && DPSipService.getInstance() != null)
		{
			// Refreshes the door list from the service for the logged-in user; ManageUtil's stored
			// list is only replaced when the new one is non-empty.
			List<String> datsList = DPSipService.getInstance().getDoorList(username);
			if (datsList != null && datsList.size() != 0) {
				mManageUtil.setDeviceList(datsList);
			}else {
				DPLog.println("get door list null");
			}
			
			int newDeviceId = mManageUtil.getDeviceId();
			// With no saved selection and no incoming call shown, the first door is picked. For
			// example, a list [A, B] sets deviceId 0 and shows entry 0 on the button. An empty
			// list shows the no-bind hint.
			if(newDeviceId == -1){
				if(!isIncomingCall){
					mTvDevice.setText(R.string.no_bind_device);
					deviceId = newDeviceId;
					if(datsList != null && datsList.size() != 0){
						deviceId = 0;
						mManageUtil.setDeviceId(deviceId);
						datsList = mManageUtil.changeDeviceList(datsList);
						mTvDevice.setText(datsList.get(deviceId));
					}else{
						callstatus.setText(R.string.door_no_bind);
						callstatus.setVisibility(View.VISIBLE);
					}
				}
				
			}else {
				// With a saved selection, the button shows that entry from the changeDeviceList
				// form.
				if(datsList != null && datsList.size() != 0){
					datsList = mManageUtil.changeDeviceList(datsList);
					mTvDevice.setText(datsList.get(newDeviceId));
					deviceId = newDeviceId;
					if(isIncomingCall){
						// Resuming clears the incoming-call flag, so later unlocks target the
						// selected door.
						isIncomingCall = false;
						if(deviceId != -1 && !mIsCalling){
							callstatus.setText(R.string.no_call);
							callstatus.setVisibility(View.VISIBLE);
						}
					}else{
						if(!mIsCalling){
							callstatus.setText(R.string.no_call);
							callstatus.setVisibility(View.VISIBLE);
						}
					}
				}
			}
			// Unlock and monitor are usable only when a door index is known.
			if(deviceId != -1){
				mLayoutUnlock.setEnabled(true);
				mImgbtnUnlock.setEnabled(true);
				mLayoutUnlockCallin.setEnabled(true);
				mImgbtnUnlockCallin.setEnabled(true);
				mLayoutMonitor.setEnabled(true);
				mImgbtnMonitor.setEnabled(true);
			}else {
				mLayoutUnlock.setEnabled(false);
				mImgbtnUnlock.setEnabled(false);
				mLayoutUnlockCallin.setEnabled(false);
				mImgbtnUnlockCallin.setEnabled(false);
				mLayoutMonitor.setEnabled(false);
				mImgbtnMonitor.setEnabled(false);
			}
			super.onResume();
		}else{
			super.onResume();
		}
	}
	
	
	private boolean mIsExit = false;
	private boolean isRestart = false;
		
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_UP) {
			
			// Back on key release exits the app after 50 ms; the event is consumed by returning
			// true.
			mHandler.sendEmptyMessageDelayed(DPHandlerMessage.APP_EXIT,50);
		}else {
			return super.dispatchKeyEvent(event);
		}
		return true;
	}
	
	@Override
	protected void onDestroy() {
		DPLog.print( Log.INFO, "app exit!");
		// A user exit that is not a restart ends the whole process here.
		if(mIsExit && !isRestart){
			Runtime.getRuntime().gc();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		if(mReceiver != null){
			unregisterReceiver(mReceiver);
		}
		super.onDestroy();
	}
	
	private void showDeviceList(){
		// A new dialog is built on each open and kept in the field, so CLOSE_DIALOG can dismiss
		// it.
		dialog = new Dialog(this, R.style.DPDialog);
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.dialog_decive,new LinearLayout(this), false);
		dialog.setContentView(view);
		mLvDeviceList = (ListView) view.findViewById(R.id.device_list);
		List<String> data = mManageUtil.getDeviceList();
		setDeviceList(data);
		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		window.setGravity(Gravity.TOP);
		// With top gravity, y is the offset in px from the top of the screen.
		lp.y = 100;
		window.setAttributes(lp);
		dialog.show();
	}
	
	private void setDeviceList(List<String> data){
		List<String> item;
		// A null list shows an empty dialog; otherwise the changeDeviceList form is shown.
		if (data == null) {
			item = new ArrayList<String>();
		}else {
			item = mManageUtil.changeDeviceList(data);
		}
		ListAdapter adapter = new ArrayAdapter<String>(this,R.layout.item_device_choice,item ){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ChoiceView view;
				// Reuses the row view when the list recycles one; otherwise it creates a new
				// ChoiceView.
				if(convertView == null){
					view = new ChoiceView(CallinActivity.this);
				}else{
					view = (ChoiceView) convertView;
				}
				view.setText(getItem(position));
				return view;
			}
		};
		mLvDeviceList.setAdapter(adapter);
		
		mLvDeviceList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Rereads and converts the list so the button text matches the clicked row; the
				// position becomes the saved door index.
				List<String> data = mManageUtil.getDeviceList();
				data = mManageUtil.changeDeviceList(data);
				deviceId = position;
				mManageUtil.setDeviceId(deviceId);
				mTvDevice.setText(data.get(deviceId));
				if(!isInitDialog)
					mHandler.sendEmptyMessageDelayed(CLOSE_DIALOG, 200);
				// Any pick binds a door, so the buttons that onResume may have disabled are
				// enabled.
				mLayoutUnlock.setEnabled(true);
				mImgbtnUnlock.setEnabled(true);
				mLayoutUnlockCallin.setEnabled(true);
				mImgbtnUnlockCallin.setEnabled(true);
				mLayoutMonitor.setEnabled(true);
				mImgbtnMonitor.setEnabled(true);
			}
		});
		
		int deviceId = mManageUtil.getDeviceId();
		if(deviceId != -1){
			isInitDialog = true;
			// Replays a click on the saved index so the dialog opens with it marked, with
			// isInitDialog keeping the dialog open.
			mLvDeviceList.performItemClick(
					mLvDeviceList.getChildAt(deviceId), deviceId, mLvDeviceList.getItemIdAtPosition(deviceId));
			isInitDialog = false;
		}
	}
	
	private boolean isWaitMonitor = false; 
	private boolean isUnlockCalling = false;
	private boolean isIncomingCall = false;
	private void refreshDevice(final String remoteAccount){
		// Only runs with a door selected. If the caller is another door in the list, that door is
		// selected. For example, with list [A, B], deviceId 0 and caller B, deviceId becomes 1 and
		// the button shows B's name.
		if(deviceId != -1){
			List<String> data = mManageUtil.getDeviceList();
			if(data != null && data.size() != 0){
				if(!remoteAccount.equals(data.get(deviceId))){
					for(int i = 0 ; i < data.size(); i++){
						if(remoteAccount.equals(data.get(i))){
							deviceId = i;
							mManageUtil.setDeviceId(deviceId);
							strDeviceName = mManageUtil.changeDeviceName(data.get(i));
							// The button update is posted to the UI thread; the name passes
							// through the strDeviceName field.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if(strDeviceName != null)
									mTvDevice.setText(strDeviceName);
								}
							});
						}
					}
				}
			}
		}
	}
	private String strDeviceName = null;
	@Override
	public void IncomingCall(String remoteAccount) {
		DPLog.println("IncomingCall call "+remoteAccount);
		// Stored before INCOMING_CALL is posted, so showRingView can name the caller.
		mRemoteAccount = remoteAccount;
		refreshDevice(mRemoteAccount);
		mHandler.sendEmptyMessage(DPHandlerMessage.INCOMING_CALL);
	}
	@Override
	public void callingEnd(String reason) {
		DPLog.println("callingEnd call "+reason);
		Message msg = new Message();
		msg.what = MSG_CALLING_END;
		// The reason rides in obj; MSG_CALLING_END only stops the ring when it is non-null.
		msg.obj = reason;
		mHandler.sendMessage(msg);
	}
	@Override
	public void callingStart() {
		DPLog.println("callingStart call ");
		Message msg = new Message();
		msg.what = MSG_CALLING_START;
		mHandler.sendMessage(msg);
	}
	@Override
	public void callingstate(String state) {
		DPLog.println("callingstate call "+state);
		Message msg = new Message();
		msg.what = MSG_CALLING_STATE;
		msg.obj = state;
		mHandler.sendMessage(msg);
	}
	
	@Override
	public void onReceive(Intent intent) {
		DPLog.println("receive intent " + intent.getAction());
        // Screen-off is handled like an off-hook phone call and ends any intercom call.
        if(Intent.ACTION_SCREEN_OFF.equals(intent.getAction())){
			mHandler.sendEmptyMessage(MSG_NEW_PHONE_CALL);
		}else if("com.welvorix.offline.sipserver.noInternet".equals(intent.getAction())){
			mHandler.sendEmptyMessage(MSG_LOGIN_STATUS_OFFLINE);
		}else if("com.welvorix.online.sipserver".equals(intent.getAction())){
			mHandler.sendEmptyMessage(MSG_LOGIN_STATUS_ONLINE);
		}else if("com.action.welvorix.stopService".equals(intent.getAction())){
		}else if("com.action.welvorix.opendoor.success".equals(intent.getAction())){
			Message msg = new Message();
			msg.what = MSG_OPEN_LOCK;
			msg.arg1 = 1;
			mHandler.sendMessage(msg);
		}else if("com.action.welvorix.opendoor.fail".equals(intent.getAction())){
			Message msg = new Message();
			msg.what = MSG_OPEN_LOCK;
			msg.arg1 = 0;
			mHandler.sendMessage(msg);
		}else if("com.action.welvorix.opendoor.timeout".equals(intent.getAction())){
			Message msg = new Message();
			msg.what = MSG_OPEN_LOCK;
			msg.arg1 = 2;
			mHandler.sendMessage(msg);
		}else if(ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())){
			int netstate = NetWorkUntil.GetNetState(this);
			// No network only shows a toast; any other state triggers a SIP relogin.
			if(netstate == NetWorkUntil.NET_NONE){
				showToast(getString(R.string.net_none));
			}else{
				DPSipService.getInstance().relogin();
				showToast(getString(R.string.net_have));
			}
		}else {
				// Every other action, including PHONE_STATE_CHANGED, SCREEN_ON and USER_PRESENT,
				// reads the current telephony call state.
				TelephonyManager tManager = (TelephonyManager) this
						.getSystemService(Service.TELEPHONY_SERVICE);
				
					String mIncomingNumber = null;
					switch (tManager.getCallState()) {
					case TelephonyManager.CALL_STATE_IDLE:
						mPhoneStatus = TelephonyManager.CALL_STATE_IDLE;
						DPLog.println("incoming IDLE");
						break;
					case TelephonyManager.CALL_STATE_OFFHOOK:
						mPhoneStatus = TelephonyManager.CALL_STATE_OFFHOOK;
						mHandler.sendEmptyMessage(MSG_NEW_PHONE_CALL);
						DPLog.println("incoming ACCEPT :"+mIncomingNumber);
						break;
					case TelephonyManager.CALL_STATE_RINGING:
						mPhoneStatus = TelephonyManager.CALL_STATE_RINGING;
						// The ringing number is only logged.
						mIncomingNumber = intent.getStringExtra("incoming_number");
						DPLog.println("RINGING :"+mIncomingNumber);
						break;
					}
			}	
	}
	/**
	 * Voice-call volume saved by OpenSpeaker and put back by CloseSpeaker.
	 */
	int currVolume = 0;
	/** 打开扬声器 **/
	
	public void OpenSpeaker() {

			try {
				mAudioManager.setMode(AudioManager.MODE_IN_CALL);
				// The current volume is saved before raising it to the maximum so CloseSpeaker can
				// restore it. Only the raise waits for the speaker to be off.
				currVolume = mAudioManager
						.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
				int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);

				// If the speaker is already on, only the mode is set and the volume saved; the
				// stream is not raised again.
				if (!mAudioManager.isSpeakerphoneOn()) {
					mAudioManager.setMode(AudioManager.MODE_IN_CALL);
					mAudioManager.setSpeakerphoneOn(true);
					mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
							maxVolume, 0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	
	}
	
	
	/** 关闭扬声器 **/
	public void CloseSpeaker() {
		try {
			if (mAudioManager != null) {
				// Acts only while the speaker is on: it turns it off and restores the saved
				// volume.
				if (mAudioManager.isSpeakerphoneOn()) {
					mAudioManager.setSpeakerphoneOn(false);
					mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
							currVolume, 0);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
}
