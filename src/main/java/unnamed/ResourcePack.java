/*
 * Reads resource files named "/<n>.res". Each file holds an int count, a table of chunk sizes,
 * then the chunks. Each chunk is a header-length byte, that many header bytes and a payload.
 * loadAll reads every chunk of one file. load picks one chunk by a global id whose top byte names
 * the file and whose low 24 bits give the chunk index.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A container for binary resource data loaded from a resource pack file.<br>
 * The data it wraps can be an image or text.
 */
public final class ResourcePack {
	/**
	 * Example: 0x03000005 yields chunk index 5, and load opens "/3.res".
	 */
	public static int toResourceId(int globalId) {
		return globalId & 0x00ffffff;
	}

	public static ResourcePack[] loadAll(int id) throws IOException {
		int flags = Screen.flags;
		String fileName = "/" + id + ".res";
		InputStream stream = new ResourcePack().getClass().getResourceAsStream(fileName);
		if (stream == null)
			throw new IOException("Resource pack " + fileName + " not found");

		try {
			DataInputStream input = new DataInputStream(stream);
			int itemCount = input.readInt();
			ResourcePack[] packs = new ResourcePack[itemCount];
			int[] chunkSize = new int[itemCount];

			int i = 0;
			while (i < itemCount) {
				chunkSize[i] = input.readInt();
				i++;
				if (flags != 0) {
					break;
				}
			}
			if (flags == 0) {
				i = 0;
			}

			while (i < itemCount) {
				ResourcePack pack = new ResourcePack();
				byte headerSize = input.readByte();
				pack.header = new byte[headerSize];
				if (headerSize > 0) {
					input.readFully(pack.header);
				}
				// A chunk's size counts its length byte and header, so size 100 with a 4-byte
				// header leaves 95 payload bytes.
				pack.payload = new byte[chunkSize[i] - headerSize - 1];
				input.readFully(pack.payload);
				packs[i] = pack;
				i++;
				if (flags != 0) {
					break;
				}
			}
			return packs;
		} finally {
			stream.close();
		}
	}

	public byte[] header;
	public byte[] payload;

	private ResourcePack() {
	}

	public ResourcePack(int id) throws IOException {
		load(id);
	}

	public final void load(int id) throws IOException {
		int flags = Screen.flags;
		String fileName = "/" + (id >> 24) + ".res";
		InputStream stream = getClass().getResourceAsStream(fileName);
		if (stream == null)
			throw new IOException("Resource pack " + fileName + " not found");

		try {
			DataInputStream input = new DataInputStream(stream);
			int count = input.readInt();
			// offset sums the sizes of chunks before the target; after the size table is read,
			// skipping offset bytes lands on the target chunk.
			int offset = 0;
			int size = -1;

			boolean interrupted = false;
			int i;
			for (i = 0; i < count; i++) {
				int chunkSize = input.readInt();
				if (flags != 0) {
					interrupted = true;
					break;
				}
				// Once size is set, later chunks stop adding to offset.
				if (i == toResourceId(id))
					size = chunkSize;
				if (size == -1)
					offset += chunkSize; // before it
			}

			if (interrupted ? i == toResourceId(id) : size == -1)
				throw new IOException("Resource file (id=" + id + ") not found");

			input.skip(offset);
			byte headerSize = input.readByte();
			header = new byte[headerSize];
			if (headerSize > 0) {
				input.readFully(header);
			}
			payload = new byte[size - headerSize - 1];
			input.readFully(payload);
			if (BaseCanvas.counter != 0)
				Screen.flags = flags + 1;
		} finally {
			stream.close();
		}
	}

	public final DataInputStream openStream() throws IOException {
		return new DataInputStream(new ByteArrayInputStream(payload));
	}
}
