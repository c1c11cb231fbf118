package lorvarix.cbf;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.poi.hpsf.ClassID;
import org.apache.poi.poifs.filesystem.DirectoryNode;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

/**
 * An OLE2 compound file (structured storage) held in memory, read with Apache POI. Data that is
 * not a compound file is rejected with an IllegalArgumentException.
 */
public class CompoundFile {

	private final POIFSFileSystem fileSystem;

	public CompoundFile(byte[] buffer) {
		try {
			this.fileSystem = new POIFSFileSystem(new ByteArrayInputStream(buffer));
		} catch (IOException e) {
			throw new IllegalArgumentException("Not a compound file: " + e.getMessage(), e);
		}
	}

	/** The root storage. */
	public DirectoryNode getRoot() {
		return fileSystem.getRoot();
	}

	/**
	 * The class id of the root storage as stored in the file, as hexadecimal in the groups
	 * 8-4-4-4-12, e.g. "0B0D0200-0000-0000-C000-000000000046" for an Outlook message.
	 */
	public String getClassId() {
		ClassID id = fileSystem.getRoot().getStorageClsid();
		byte[] raw = new byte[16];
		if (id != null)
			id.write(raw, 0);
		StringBuilder sb = new StringBuilder(36);
		for (int i = 0; i < raw.length; i++) {
			if (i == 4 || i == 6 || i == 8 || i == 10)
				sb.append('-');
			sb.append(String.format("%02X", raw[i] & 0xFF));
		}
		return sb.toString();
	}

	public void close() throws IOException {
		fileSystem.close();
	}
}
