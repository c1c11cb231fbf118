/*
 * Parses a multipart request body from a stream and reads its command parameters from the parsed
 * part. parseStream fills the inherited part; getFieldReader then builds a MultipartParams over it
 * on first use, and the operation and client type getters read through that reader. Until part is
 * set, every getter returns null.
 */
package ji.net.multipart;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import app.io.StreamDumper;
import ji.logging.jiLogger;
import valritor.util.TextUtil;

/**
 * Multipart request read from a stream, with access to its command
 * parameters.
 **/
public class MultipartCommandRequest extends PartBase
{
	/**
	 * Built once by getFieldReader and then reused by every later parameter lookup.
	 */
	private MultipartParams reader;
	/**
	 * Raw op value, dotted variant included; only a non-null value is cached, so a missing op is
	 * looked up again on each call.
	 */
	private String operation;
	private String clientType;
	
	// -----------------------------------------------------------------------------
	public MultipartCommandRequest(String aname, PartFactory areader, jiLogger alogger)
	{
		super(aname, areader, null, alogger);
		
		reader = null;
		operation = null;
		clientType = null;
	}
	
	// -----------------------------------------------------------------------------
	public MultipartCommandRequest(String aname, File af, jiLogger alogger)
	{
		super(aname, af, null, alogger);
		
		reader = null;
		operation = null;
	}
	
	// -----------------------------------------------------------------------------
	public String getClientType()
			throws IOException
	{
		// The client type is not cached and is read from the parameters on each call.
		String lct = null;
		
		// Called for its side effect of creating the reader once part exists.
		getFieldReader();
		
		if(reader != null)
		{
			lct = reader.getParameter("clienttype");
		}
		return lct;
	}
	
	// -----------------------------------------------------------------------------
	private String getOperation()
			throws IOException
	{
		getFieldReader();
		
		if((operation == null) && (reader != null))
		{
			operation = reader.getParameter("op");
		}
		return operation;
	}
	
	// -----------------------------------------------------------------------------
	public String getOperationName()
			throws IOException
	{
		return getBaseOperation(getOperation());
	}
	
	// -----------------------------------------------------------------------------
	public String getOperationVariant()
			throws IOException
	{
		return getOperationSuffix(getOperation());
	}
	
	// -----------------------------------------------------------------------------
	public static String getBaseOperation(String aval)
	{
		// Keeps the text before the first dot, then applies TextUtil.toLowerCase2, so "Print.PDF"
		// is reduced to "Print" first.
		if(aval != null)
		{
			int lindex = aval.indexOf(".");
			if(lindex > -1)
			{
				aval = aval.substring(0, lindex);
			}
		}
		if(aval != null)
		{
			aval = TextUtil.toLowerCase2(aval);
		}
		return aval;
	}
	
	// -----------------------------------------------------------------------------
	public static String getOperationSuffix(String aval)
	{
		// Keeps the text after the first dot, so "a.b.c" gives "b.c"; with no dot the whole value
		// is kept, making this and getBaseOperation return the same result.
		if(aval != null)
		{
			int lindex = aval.indexOf(".");
			if(lindex > -1)
			{
				aval = aval.substring(lindex +1);
			}
		}
		if(aval != null)
		{
			aval = TextUtil.toLowerCase2(aval);
		}
		return aval;
	}
	
	// -----------------------------------------------------------------------------
	public MultipartParams getFieldReader()
	{
		// Returns null while part is null; a call after parseStream has set part builds the
		// reader.
		if(reader == null)
		{
			if(part != null)
			{
				reader = new MultipartParams(part);
			}
		}
		return reader;
	}
	
	// -----------------------------------------------------------------------------
	/* (non-Javadoc)
	 * @see ji.net.multipart.PartBase#dispose()
	 */
	@Override
	public void dispose()
	{
		super.dispose();
		
		if(reader != null)
		{
			reader.dispose();
		}
	}
	
	/*---------------------------------------------------------------------------
	 * Private helper methods for parsing multipart response.
	 *---------------------------------------------------------------------------*/
	
	// -----------------------------------------------------------------------------
	public void parseStream(InputStream astream) throws Exception
	{
		// When finished is set, parsing reads the stream returned by StreamDumper.dumpStream
		// instead of the one passed in.
		if(finished)
		{
			// pass the stream through the debug dumper
			astream = dumpStream(astream);
		}
		MultipartParser lreader = new MultipartParser(source, logger, name);
		// Replaces part with the parsed root, nested parts included; a reader already built over
		// the earlier part is kept as it is.
		part = lreader.parse(requestHeaders, astream, true);
	}
	
	// -----------------------------------------------------------------------------
	private final InputStream dumpStream(InputStream in)
			throws IOException
	{
		InputStream lin = in;
		File lffile = new File(System.getProperty("user.home")
				+ "/viewone_debug");
		
		int ldex = 0;
		
		if(!lffile.exists() || !lffile.isDirectory())
		{
			lffile.mkdirs();
		}
		// Steps the index from 0 until a name_N.dat path in that folder does not exist yet.
		do
		{
			lffile = new File(System.getProperty("user.home") + "/viewone_debug/"
					+ name + "_" + ldex++ + ".dat");
		}
		while(lffile.exists());
		
		lin = StreamDumper.dumpStream(in, name);
		
		return lin;
	}
}
