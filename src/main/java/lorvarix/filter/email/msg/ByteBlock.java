/*
 * Wraps a byte buffer as a lorvarix.cbf.CompoundFile and adds no behavior of its own.
 */
package lorvarix.filter.email.msg;

public class ByteBlock extends lorvarix.cbf.CompoundFile {

	public ByteBlock(byte[] buffer) {
		super(buffer);
	}

}
