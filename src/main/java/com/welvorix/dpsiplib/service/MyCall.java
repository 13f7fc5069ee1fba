/*
 * Wraps a pjsua2 call for MyApp.observer. State changes are passed straight on. On a media change,
 * the audio media and the incoming video window are picked out of the call's media list before the
 * observer is told.
 */
package com.welvorix.dpsiplib.service;

import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallMediaInfoVector;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.VideoWindow;
import org.pjsip.pjsua2.pjmedia_type;

/**
 * A call with its audio media and incoming video window, both taken when the call's media
 * becomes active. State changes go to MyApp's observer.
 */
public class MyCall extends Call {
	public VideoWindow vidWin;
	public AudioMedia audmedia;

	MyCall(MyAccount acc, int call_id) {
		super(acc, call_id);
	}

	@Override
	public void onCallState(OnCallStateParam prm) {
		MyApp.observer.notifyCallState(this);
	}

	@Override
	public void onCallMediaState(OnCallMediaStateParam prm) {
		CallInfo ci;
		try {
			ci = getInfo();
		} catch (Exception e) {
			// Without call info, the observer is not told of this media change.
			return;
		}
		CallMediaInfoVector cmiv = ci.getMedia();
		// Index i of the info list is the same index passed to getMedia. If there are several
		// audio or video entries, the last one of each kind is kept.
		for (int i = 0; i < cmiv.size(); i++) {
			CallMediaInfo cmi = cmiv.get(i);
			if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO) {
				audmedia = AudioMedia.typecastFromMedia(getMedia(i));
			} else if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_VIDEO) {
				vidWin = new VideoWindow(cmi.getVideoIncomingWindowId());
			}
		}
		MyApp.observer.notifyCallMediaState(this);
	}
}
