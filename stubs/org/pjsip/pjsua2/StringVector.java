// Stand-in for pjsua2's StringVector: a list of strings.
package org.pjsip.pjsua2;

import java.util.ArrayList;

/**
 * A list of strings, such as proxy or STUN server URIs.
 */
public class StringVector extends ArrayList<String> {
}
