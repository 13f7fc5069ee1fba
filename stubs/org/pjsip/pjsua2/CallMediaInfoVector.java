// Stand-in for pjsua2's CallMediaInfoVector: a list of a call's media.
package org.pjsip.pjsua2;

import java.util.ArrayList;

/**
 * A call's media, by media index.
 */
public class CallMediaInfoVector extends ArrayList<CallMediaInfo> {
}
