/*
 * Tees an input stream into a numbered file in a debug folder under the user's home directory and
 * returns a new stream over that copy. A null stream is returned unchanged.
 */
package app.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamDumper {
	
	/**
	 * Copies the stream into a new debug file and returns a stream reading that file.
	 */
	public static final InputStream dumpStream(InputStream inputStream, String label) throws IOException{
		InputStream returnedStream = inputStream;
		
		if(returnedStream != null) {
			File dir = new File(System.getProperty("user.home")+"/viewone_debug");
			if(!(dir.exists() && dir.isDirectory())){
				dir.mkdirs();
			}
			
			int m = 0;
			File dumpFile = null;
			while (true) {
				// The first unused index is taken: if label_0.dat and label_1.dat exist, the copy
				// goes to label_2.dat.
				dumpFile = new File(System.getProperty("user.home")+"/viewone_debug/"+label+"_"+(m++)+".dat");
				if (!dumpFile.exists()) {
					break;
				}
			}
			FileOutputStream dump = new FileOutputStream(dumpFile);
			try {
				byte[] buf = new byte[1024];
				int len;
				while ((len = inputStream.read(buf, 0, buf.length)) != -1) {
					dump.write(buf, 0, len);
				}
				dump.flush();
			} finally {
				try {
					dump.close();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			
			// The source has been read to its end and is closed here, so callers must use the
			// returned stream.
			inputStream.close();
			System.out.println("File output to " + dumpFile.getAbsolutePath());
			returnedStream = new FileInputStream(dumpFile);
		 }
		
		return returnedStream;
	} 
}
