/*
 * Turns a packed byte array into Properties by decoding it with DataObscurer, decompressing it
 * with ZipUtil and parsing the result; lookups then go through lowercased keys.
 */
package app.io;

import java.io.ByteArrayInputStream;
import java.util.Locale;
import java.util.Properties;

public class PropertiesLoader {

	Properties properties = new Properties();

	/**
	 * Constructor for PropertiesLoader
	 */
	public PropertiesLoader(byte[] data) throws Exception {
		loadProperties(data);
	}

	private void loadProperties(final byte[] bytes)
			throws Exception {
		
		// decode
		final com.ibm.dv.util.dataobscurer.DataObscurer dec = 
			new com.ibm.dv.util.dataobscurer.DataObscurer();
		final byte[] decrypted = dec.decode(bytes);
		// decompress
		final byte[] uncompr = valritor.zip.ZipUtil.decompress(decrypted, null);
		// load
		properties.load(new ByteArrayInputStream(uncompr));
	}

	public String getProperty(final String key) {
		// Locale.ENGLISH keeps the lowercasing independent of the default locale; only keys stored
		// in lowercase in the data can be found.
		return properties.getProperty(key.toLowerCase(Locale.ENGLISH));
	}

	public void setProperty(final String key, final String value) {
		properties.put(key.toLowerCase(Locale.ENGLISH), value);
	}
}
