// Stand-in for pjsua2's JsonDocument: a JSON file store, here on org.json.
package org.pjsip.pjsua2;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;

/**
 * A JSON document with a root object, loaded from and saved to a file.
 */
public class JsonDocument {
	private ContainerNode root = new ContainerNode(new JSONObject());

	public void loadFile(String filename) throws Exception {
		byte[] text = Files.readAllBytes(Paths.get(filename));
		root = new ContainerNode(new JSONObject(new String(text, StandardCharsets.UTF_8)));
	}

	public void saveFile(String filename) throws Exception {
		Files.write(Paths.get(filename), root.toJson().getBytes(StandardCharsets.UTF_8));
	}

	public ContainerNode getRootContainer() {
		return root;
	}

	public void writeObject(PersistentObject obj) throws Exception {
		obj.writeObject(root);
	}

	public ContainerNode writeNewContainer(String name) throws Exception {
		return root.writeNewContainer(name);
	}

	public ContainerNode writeNewArray(String name) throws Exception {
		return root.writeNewArray(name);
	}

	/** Releases the document; it is not used afterwards. */
	public void delete() {
		root = null;
	}
}
