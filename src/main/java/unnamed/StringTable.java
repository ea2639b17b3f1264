/*
 * Loads strings from a resource chunk stored as an int count followed by UTF strings, and returns
 * them by index.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/** A resource containing a set of strings. */
public final class StringTable {
	private String[] strings;

	public StringTable() {
		strings = new String[0];
	}

	public final void load(int resourceId) throws IOException {
		int flags = Screen.flags;
		ResourcePack pack = new ResourcePack(resourceId);
		DataInputStream stream = pack.openStream();

		int count = stream.readInt();
		String[] loadedStrings = new String[count];
		for (int index = 0; index < count; index++) {
			loadedStrings[index] = stream.readUTF();
			if (flags != 0)
				return;
		}
		// The table is replaced only after a full read, so a failed load keeps the previous
		// strings.
		strings = loadedStrings;
	}

	public final String getString(int id) {
		// Out-of-range ids, including any id before a load, give "???".
		return (id < 0 || id >= strings.length) ? "???" : strings[id];
	}
}
