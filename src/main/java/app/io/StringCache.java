/*
 * Caches file paths by string key, sizes each entry by its file's length, and deletes the file
 * when the entry is evicted or removed.
 */
package app.io;

import java.io.IOException;

public class StringCache extends BaseCache<String, String>{

	public StringCache(String cacheName) {
		super(cacheName);
	}

	@Override
	public Long sizeOf(String value, String errorContext) throws IOException {
		// A missing file reports a null size, which makes BaseCache.get drop the entry and return
		// null.
		if(!FileUtils.exists(value, errorContext))return null;
		return FileUtils.fileSize(value);
	}

	
	@Override
	public boolean deleteValue(String value, String errorContext) throws IOException {
		return FileUtils.deleteFile(value, errorContext);
	}
	
	public final String getFile(String key, String errorContext){
		return super.get(key, errorContext);
	}
	
	public final synchronized boolean removeFile(String key, String errorContext) {
		return remove(key, errorContext);
	}
}
