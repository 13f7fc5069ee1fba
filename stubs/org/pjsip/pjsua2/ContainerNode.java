// Stand-in for pjsua2's ContainerNode: a JSON object or array in a JsonDocument, on org.json.
package org.pjsip.pjsua2;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A JSON object, whose values are read and written by name, or a JSON array, where each read takes
 * the next unread element and each write appends (names are then ignored).
 */
public class ContainerNode {
	private final JSONObject object;
	private final JSONArray array;
	private final Set<String> readNames = new HashSet<String>();
	private int next;

	ContainerNode(JSONObject object) {
		this.object = object;
		this.array = null;
	}

	ContainerNode(JSONArray array) {
		this.object = null;
		this.array = array;
	}

	public boolean hasUnread() {
		return array != null ? next < array.length() : readNames.size() < object.length();
	}

	public ContainerNode readContainer(String name) throws Exception {
		return new ContainerNode(array != null ? array.getJSONObject(next++) : read(name).getJSONObject(name));
	}

	public ContainerNode readArray(String name) throws Exception {
		return new ContainerNode(array != null ? array.getJSONArray(next++) : read(name).getJSONArray(name));
	}

	public String readString(String name) throws Exception {
		return array != null ? array.getString(next++) : read(name).getString(name);
	}

	public int readInt(String name) throws Exception {
		return array != null ? array.getInt(next++) : read(name).getInt(name);
	}

	public ContainerNode writeNewContainer(String name) throws Exception {
		JSONObject child = new JSONObject();
		write(name, child);
		return new ContainerNode(child);
	}

	public ContainerNode writeNewArray(String name) throws Exception {
		JSONArray child = new JSONArray();
		write(name, child);
		return new ContainerNode(child);
	}

	public void writeString(String name, String value) throws Exception {
		write(name, value);
	}

	public void writeInt(String name, int value) throws Exception {
		write(name, value);
	}

	private JSONObject read(String name) {
		readNames.add(name);
		return object;
	}

	private void write(String name, Object value) throws Exception {
		if (array != null) {
			array.put(value);
		} else {
			object.put(name, value);
		}
	}

	String toJson() throws Exception {
		return object != null ? object.toString(2) : array.toString(2);
	}
}
