// Stand-in for pjsua2's AuthCredInfoVector: a list of credentials.
package org.pjsip.pjsua2;

import java.util.ArrayList;

/**
 * An account's credentials.
 */
public class AuthCredInfoVector extends ArrayList<AuthCredInfo> {
}
