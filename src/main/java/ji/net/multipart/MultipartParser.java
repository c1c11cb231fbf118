package ji.net.multipart;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ji.http.HttpMessage;
import app.io.TeeInputStream;
import ji.logging.jiLogger;
import app.util.StringUtil;

/*
 * Class with logic for parsing multipart messages
 */
public class MultipartParser
{
	private jiLogger logger;
	private PartFactory config;
	
	// parsed root part
	private MultipartPart rootPart;
	private int bufferSize;
	private String charset;
	
	// -----------------------------------------------------------------------------
	public MultipartParser(PartFactory areader, jiLogger alogger, String acharset)
	{
		config = areader;
		bufferSize = 2048;
		logger = alogger;
		charset = acharset;
	}
	
	/*---------------------------------------------------------------------------*/
	/**
	 * Parses a multipart message from the stream.
	 * @param aresponse HttpMessage - the response whose headers may hold the boundary, or null.
	 * @param in InputStream - stream pointed at start of a multipart part.
	 * @param isroot boolean - true to also parse the contained parts.
	 * @return MultipartPart - the root part.
	 * @throws IOException
	 * @throws Exception
	 */
	public MultipartPart parse(HttpMessage aresponse, InputStream in
			, boolean isroot) throws IOException, Exception
	{
		// wrap with tee, decorate stream
		TeeInputStream ltee = config.wrap(in);
		
		rootPart = createPart(ltee, aresponse);
		
		if(isroot)
		{
			// parse the parts below the root
			parseParts(rootPart, ltee);
		}
		return rootPart;
	}
	
	// -----------------------------------------------------------------------------
	public MultipartPart getRootPart()
	{
		return rootPart;
	}
	
	/*--------------------------------------------------------------------------
	 * Private helper methods for parsing multipart response.
	 *
	 *--------------------------------------------------------------------------*/
	
	/**
	 * Pass a multi-part part (a part with a boundary) to parse the elements
	 * within its boundary.
	 * @param parentPart MultipartPart
	 * @param ltee TeeInputStream
	 * @throws Exception
	 */
	private MultipartPart parseParts(MultipartPart parentPart
			, TeeInputStream ltee)
		throws Exception
	{
		int lret = 0;
		
		if(parentPart == null)
		{
			throw new IllegalStateException("Invalid input stream content.  ");
		}
		if(parentPart.isFile())
		{
			// For a multipart part, getPath supplies the boundary string.
			String lboundary = parentPart.getPath();
			MultipartPart lpart = null;
			
			// a result of 2 means the last body scan already passed the next boundary
			while((lret != 1) && ((lret == 2) || (readSection(lboundary, ltee) != 1)))
			{
				// A nested multipart leaves lret at 0. The next pass then calls readSection to
				// skip to this parent's next boundary.
				lret = 0;
				
				// read next section
				lpart = createPart(ltee, null);
				
				if(lpart.isFile())
				{
					// nested multipart, parse its own parts
					parseParts(lpart, ltee);
					parentPart.setParent(lpart);
				}
				else
				{
					try
					{
						// Stays -1 when Content-Disposition has no size parameter.
						long lsize = -1;
						
						if(lpart.getHeaders().hasValue("Content-Disposition", "size"))
						{
							lsize = lpart.getHeaders().getLongParam("Content-Disposition", "size");
						}
						lpart.addChild(parentPart);
						if(lsize > -1 && !lpart.isStreaming()) saveBody(lpart, lsize, ltee);
						
						// read whole value into one part
						lret = scanBody(config.create(lpart, lboundary), lboundary, ltee, lsize);
					}
					catch(MultipartFormatException imfe)
					{
						// A malformed size parameter aborts the whole parse.
						throw new IllegalStateException("Input format invalid - content disposition size attribute: " + imfe.getMessage());
					}
				}
				if(lret != 0)
				{
					parentPart.setParent(lpart);
				}
			}
		}
		return parentPart;
	}
	
	/** Stores the first size bytes of a sized part from the stream; the base parser keeps none. */
	protected void saveBody(MultipartPart part, long size, TeeInputStream in) throws IOException
	{
	}
	
	/**
	 * Reads up to the next boundary, discarding the content.
	 * @param aboundary
	 * @param ltee
	 * @return
	 * @throws IOException
	 */
	private int readSection(String aboundary, TeeInputStream ltee)
		throws IOException
	{
		// The sink has no part, so the content before the boundary is discarded.
		PartSink lwriter = config.create(null, aboundary);
		int lret = scanBody(lwriter, aboundary, ltee, -1);
		
		lwriter.close();
		return lret;
	}
	
	/**
	 * Copies a part body to the writer up to the next boundary.
	 * Returns 1 at the closing boundary or at the end of the stream, 2 at a
	 * boundary that is followed by another part.
	 **/
	private final int scanBody(PartSink lwriter, String aboundary
			, TeeInputStream ltee, long lsize) throws IOException
	{
		int lret = 0;
		// Uses the platform default charset; the boundary bytes must match the raw stream bytes.
		byte[] lboundary = aboundary.getBytes();
		byte[] lbuffer = new byte[bufferSize];
		byte[] lnoise = new byte[lboundary.length];
		byte[] lnewline = new byte[4];
		// starts in line break state so a boundary at the very start is found
		int lncount = 0;
		int lnctr = -1;
		int ldashes = 0;
		int lrsize = 0;
		
		readloop:
		while((lrsize = ltee.read(lbuffer)) != -1)
		{
			int lboffset = 0;
			int lstart = 0;
			
			bodyloop:
			while(lboffset < lrsize)
			{
				if(lret != 0)
				{
					// skip the rest of the boundary line, replay what follows
					do
					{
						// The boundary line can end in a later read. lret stays set, and skipping
						// resumes at the start of the next buffer.
						if(lboffset >= lrsize)
						{
							continue bodyloop;
						}
					}
					while(lbuffer[lboffset++] != '\n');
					
					// Bytes after the boundary line are replayed so the next createPart or scan
					// reads them first.
					if(lboffset < lbuffer.length)
					{
						ltee.setReplayBuffer(lbuffer, lboffset
								, lrsize-lboffset);
					}
					break readloop;
				}
				// lnctr != -1 means boundary bytes are being matched. The matched bytes are held
				// in lnoise so they can be written back as body data on a mismatch.
				if(lnctr != -1)
				{
					if(lnctr == lboundary.length)
					{
						// boundary matched, two dashes mark the end of the message
						if(lbuffer[lboffset++] == '-')
						{
							// Two dashes right after the boundary mark the closing delimiter and
							// return 1. Any other byte returns 2 because another part follows.
							// Either way the byte is consumed here, and the rest of the line is
							// skipped above.
							if(++ldashes == 2)
							{
								ldashes = 0;
								lnctr = 0;
								lret = 1;
							}
							// A single dash stays in this state and waits for the second.
							continue;
						}
						lnctr = 0;
						lret = 2;
						continue;
					}
					// reset
					ldashes = 0;
					
					// keep reading boundary markings or noise
					while((lnctr < lboundary.length)
							&& (lboffset < lrsize))
					{
						if(lboundary[lnctr] == lbuffer[lboffset])
						{
							lnoise[lnctr] = lbuffer[lboffset];
							lnctr++; lboffset++;
							continue;
						}
						// boundary mismatch, write lost buffers:
						// 1.  Stuff in newline buffer (lncount), if any
						if(lncount != 0)
						{
							// The held bytes were not a delimiter, so they go back into the body
							// in their original order.
							lwriter.writeRange(lnewline, 0, lncount);
						}
						// 2.  Stuff in another buffer, noise (lnctr)
						lwriter.writeRange(lnoise, 0, lnctr);
						
						lstart = lboffset;
						lncount = -1;
						lnctr = -1;
						break;
					}
					// If the buffer ends mid-match, the state carries over into the next read.
					continue;
				}
				if(lncount != -1)
				{
					// collect line break and dashes that may start a boundary
					lnewline[lncount] = lbuffer[lboffset++];
					
					boolean lbop = false;
					boolean ltok = false;
					
					switch(lnewline[lncount++])
					{
					case '\r':
						// A CR after other collected bytes flushes them but is kept as the start
						// of a new prefix.
						lbop = (lncount != 1) ? true : false;
						
						if(lbop)
						{
							// keep cr, in case next is lf
							lncount--;
							ltok = true;
						}
						break;
					case '\n':
						// LF is accepted only as the second byte, right after CR.
						lbop = (lncount != 2) ? true : false;
						break;
					// Example: "\r\n--" fills lnewline up to lncount 4, and boundary matching
					// starts. A leading "--" at lncount 2 also starts it. CR followed by '-' is
					// body data.
					case '-':
						if(lncount == 2)
						{
							if(lnewline[0] == '-')
							{
								lnctr = 0;
								break;
							}
							lbop = true;
							break;
						}
						if(lncount == 4)
						{
							// got '--', looking for rest
							lnctr = 0;
						}
						break;
					default:
						lbop = true;
						break;
					}
					if(lbop)
					{
						// dump
						lwriter.writeRange(lnewline, 0, lncount);
						lstart = lboffset;
						
						if(ltok)
						{
							// last match cr, keep cr
							lncount = 1;
							lnewline[0] = '\r';
							continue;
						}
						lncount = -1;
					}
					continue;
				}
				// copy plain bytes up to the next carriage return
				while(lboffset < lrsize)
				{
					if(lbuffer[lboffset++] == '\r')
					{
						lncount = 0;
						// Steps back so the CR is collected by the line-break branch; the bytes
						// before it are written below.
						lboffset--;
						break;
					}
				}
				int lcount = lboffset - lstart;
				
				if(lcount > 0)
				{
					lwriter.writeRange(lbuffer, lstart, lcount);
					lstart = lboffset;
				}
			}
		}
		// flush
		lwriter.clear();
		
		// if eof, end of stream
		if(lrsize == -1)
		{
			// End of stream without a closing delimiter is treated as the end of the message.
			lret = 1;
		}
		return lret;
	}
	
	// -----------------------------------------------------------------------------
	/**
	 * Called while parsing to get next part, one part of a multipart
	 * message.
	 * @return MultipartPart
	 */
	protected MultipartPart createPart(InputStream ain
			, HttpMessage aresponse)
	{
		Headers lhead = null;
		boolean linit = true;
		
		if((aresponse != null) && (aresponse.hasHeader("Content-Type")))
		{
			lhead = new HeaderList(logger);
			lhead.setAll(aresponse);
			
			// The response headers are used only when their Content-Type carries a boundary.
			// Otherwise the headers are read from the stream. Nested parts always pass null.
			linit = !lhead.hasValue("Content-Type", "boundary");
		}
		if(linit)
		{
			lhead = readHeaders(ain);
		}
		return new MultipartPart2(lhead, charset);
	}
	
	// -----------------------------------------------------------------------------
	/*
	 * Reads header lines up to the first blank line, joining continuation
	 * lines that start with a space or tab.
	 */
	private final Headers readHeaders(InputStream astream)
	{
		String li = null;
		String lheader = null;
		Headers lheaders = new HeaderList(logger);
		boolean lfound = false;
		
		while(!(StringUtil.isBlank(li = readLine(astream, true))))
		{
			// Leading line-break-only lines are skipped; one after a header ends the block.
			if(!StringUtil.isOnlyNewlines(li))
			{
				lfound = true;
				
				if(lheader == null)
				{
					lheader = li; li = null;
				}
				else if(li.startsWith(" ") || li.startsWith("\t"))
				{
					// Lines are read with their line breaks, so a joined header keeps them, e.g.
					// "A: x\r\n" + " y\r\n".
					lheader += li; li = null;
				}
				else
				{
					// end of header
					lheaders.add(new ContentHeader(lheader, logger));
					lheader = null;
				}
				if(li != null)
				{
					lheader = li;
				}
			}
			else if(lfound)
			{
				// end of section
				break;
			}
		}
		if(lheader != null)
		{
			// end of stream, after last header
			lheaders.add(new ContentHeader(lheader, logger));
		}
		return lheaders;
	}
	
	// -----------------------------------------------------------------------------
	/**
	 * Reads a line.
	 * @param astream
	 * @param akeep - if kept, newline is included in the return value,
	 * otherwise it is stripped
	 * @return
	 */
	private final String readLine(InputStream astream, boolean akeep)
	{
		// Reads one byte at a time, so nothing past the header block is taken from the stream
		// before the body scan.
		byte[] lid = new byte[1];
		ByteArrayOutputStream lout = null;
		String lret = null;
		int lc = -1;
		
		try
		{
			if(akeep)
			{
				while(((lc = astream.read(lid)) != -1))
				{
					if(lout == null)
					{
						lout = new ByteArrayOutputStream();
					}
					lout.write(lid[0]);
					
					switch(lid[0])
					{
					case '\n':
						break;
					default:
						continue;
					}
					break;
				}
			}
			else
			{
				while(((lc = astream.read(lid)) != -1))
				{
					if(lout == null)
					{
						lout = new ByteArrayOutputStream();
					}
					switch(lid[0])
					{
					case '\n':
						break;
					case '\r':
						continue;
					default:
						lout.write(lid[0]);
						continue;
					}
					break;
				}
			}
			if(lout != null)
			{
				lout.flush();
				lret = lout.toString();
				lout.close();
				
				if(!akeep && (lret.length() == 0))
				{
					// empty line returned as null
					lret = null;
				}
			}
		}
		catch(Exception e)
		{
			// A read error returns null, the same as end of stream.
			logger.log("ERROR", e);
		}
		return lret;
	}
}
