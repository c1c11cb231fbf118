/*
 * Provides one shared instance whose open methods are layered overloads that fill in defaults and
 * delegate inward. The file chain ends in openInternal, which builds a Resource from the path,
 * access flags, context, virtual, temp and writeOnly. The datasource chain ends in
 * DocumentSource.openWriter.
 */
package app.io;

import java.io.IOException;

import ji.document.datasource.DocumentSource;

/**
 * StreamFactory is used to open datasource
 */
public class StreamFactory {
	
    private static final StreamFactory instance = new StreamFactory();
    
    public static StreamFactory getInstance(){
        return instance;
    }
    
    private StreamFactory(){
    }
    
	
	/**
	 * The inverse of writable is passed on in the sequential slot of openFile, unencrypted.
	 */
	public DataSink open(String path, boolean writable, boolean singleUser, int flags, String errorContext) throws Exception{

		// Example: open(p, true, …) calls openFile with sequential false. openWithFlags receives
		// that value as readOnly false and reaches openFull with encrypted false, buffered true
		// and virtual false.
		return openFile(path, !writable, singleUser, flags, false, errorContext);
	}

	
	public DataSink openChecked(String path, boolean readOnly, boolean singleUser, int flags, boolean encrypted, String errorContext, boolean temp) throws Exception {
		
		// Goes straight to openInternal with buffered true, virtual false and writeOnly false, and
		// passes temp through.
		return openInternal(path, readOnly, singleUser, flags, encrypted, true, errorContext, false, temp, false);
	}
	
	
	public DataSink openFile(String path, boolean sqeuential, boolean singleUser, int flags, boolean encryped, String errorContext) throws Exception {
		return openWithFlags(path, sqeuential, singleUser, flags, encryped, true, errorContext);
	}
	
	
	public DataSink openBuffered(String path, boolean readOnly, boolean singleUser, int flags, String errorContext, boolean virtual) throws Exception {
		return openFull(path, readOnly, singleUser, flags, false, true, errorContext, virtual);
	}
	

	
	public DataSink openWithFlags(String path, boolean readOnly, boolean singleUser, int flags, boolean encryped, boolean bufferred, String errorContext) throws Exception {
		return openFull(path, readOnly, singleUser, flags, encryped, bufferred, errorContext, false);
	}
	
	
	public DataSink openFull(String path, boolean readOnly, boolean singleUser, int flags, boolean encrypted, boolean buffered, String errorContext, boolean virtual) throws Exception {
		return openInternal(path, readOnly, singleUser, flags, encrypted, buffered, errorContext, virtual, false, false);
	}
	
	
	public DataSink openInternal(String path, boolean readOnly, boolean singleUser, int flags, boolean encrypted, boolean buffered, String context, boolean virtual, boolean temp, boolean writeOnly) throws Exception {
		return new Resource(path, readOnly, singleUser, flags, context, virtual, temp, writeOnly);
	}
	
	
	public BinaryReader openDatasource(DocumentSource ds, boolean writable, boolean singleUser, int flags, String contextId) throws IOException {
		// Example trace: openDatasource(ds, true, s, f, ctx) fixes encrypted false, then buffered
		// true, then virtual false, and arrives at ds.openWriter(true, s, f, ctx, false, false,
		// false).
		return openDatasourceOpt(ds, writable, singleUser, flags, false, contextId);
	}
	

	
	public BinaryReader openDatasourceOpt(DocumentSource ds, boolean writable, boolean singleUser, int flags, boolean encrypted, String errorContext) throws IOException {
		return openDatasourceWith(ds, writable, singleUser, flags, encrypted, true, errorContext);
	}
	
	
	public BinaryReader openDatasourceFull(DocumentSource ds, boolean writable, boolean singleUser, int flags, boolean encrypted, boolean buffered, String contextId, boolean virtual, boolean writeOnly, boolean writeOnly2) throws IOException {
		// Only writable, singleUser, flags, contextId, virtual and writeOnly2 reach openWriter,
		// and its sixth argument is always false.
		return ds.openWriter(writable, singleUser, flags, contextId, virtual, false, writeOnly2);
	}
	
	
	public BinaryReader openDatasourceWith(DocumentSource ds, boolean writable, boolean singleUser, int flags, boolean encrypted, boolean buffered, String errorContext) throws IOException {
		return openDatasourceInternal(ds, writable, singleUser, flags, encrypted, buffered, errorContext, false);
	}
	
	private BinaryReader openDatasourceInternal(DocumentSource ds, boolean writable, boolean singleUser, int flags, boolean encrypted, boolean buffered, String errorContext, boolean virtual) throws IOException {
		return openDatasourceFull(ds, writable, singleUser, flags, encrypted, buffered, errorContext, virtual, false, false);
	}
}
