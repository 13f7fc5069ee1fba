// Stand-in for pjsua2's AudioMedia: a call's audio, here just its transmit level.
package org.pjsip.pjsua2;

import com.welvorix.standin.SipServer;

/**
 * A call's audio. It keeps the transmit level set on it while its call is confirmed.
 */
public class AudioMedia extends Media {
	private final SipServer server = SipServer.get();
	private final Call.Leg leg;
	private float txLevel = 1.0f;

	AudioMedia(Call.Leg leg) {
		this.leg = leg;
	}

	public static AudioMedia typecastFromMedia(Media media) {
		return (AudioMedia) media;
	}

	public void adjustTxLevel(float level) throws Exception {
		synchronized (server) {
			if (leg.state != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
				throw new Exception("The audio of call " + leg.id + " is not active");
			}
			txLevel = level;
		}
	}

	/** The level last set with adjustTxLevel (1 at first). */
	public float getTxLevel() {
		synchronized (server) {
			return txLevel;
		}
	}
}
