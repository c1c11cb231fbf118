/*
 * Base sink whose whole-array write calls writeRange over the full length, so subclasses implement
 * only the ranged write and the remaining PartSink methods.
 */
package ji.net.multipart;

import java.io.IOException;

public abstract class AbstractSink implements PartSink {

	/*
	 * (non-Javadoc)
	 * 
	 * @see ji.net.multipart.PartSink#write(byte[])
	 */
	public void write(byte[] b) throws IOException {
		writeRange(b, 0, b.length);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ji.net.multipart.PartSink#writeRange(byte[], int, int)
	 */
	abstract public void writeRange(byte[] b, int offset, int length) throws IOException;

}
