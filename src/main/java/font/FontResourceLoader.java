/*
 * Finds and installs the character maps and font packs that a PDF's fonts need. loadIndex fetches
 * an index file, from the local cache or by download, and parses it into a shared static table
 * that maps lowercased encoding and font names to FontResource entries. buildFontList loads the
 * document with PDFBox and gathers its fonts through collectFonts. It writes a description of each
 * font into the caller's table and collects the encodings of Type0 fonts. For each such encoding
 * it checks the installed cmap and font lists, looks up any missing archive in the index, and
 * passes it to loadFontResource to download and extract. The lookups read only the table that
 * loadIndex fills, so it must have run for them to find anything.
 */
package font;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import app.document.ViewerSettings;
import app.filter.EntryStore;
import app.filter.FilterRequest;
import app.filter.LabelSource;
import app.graphic.Dialogs;
import app.io.DataSink;
import app.io.FileUtils;
import app.io.StreamFactory;
import ji.res.ImageOps;
import ji.res.Messages;
import ji.res.ProductNames;
import app.util.PathUtil;
import app.util.PropertyAccess;
import app.util.ThreadUtil;
import app.util.ViewerUtil;
import ji.v1event.StatusEvent;
import ji.v1event.StatusListener2;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.io.RandomAccessFile;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.io.RandomAccessBuffer;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptorDictionary;
import org.apache.pdfbox.pdmodel.font.PDType0Font;

import valritor.io.CacheManager;
import valritor.logging.jiLogManager;
import valritor.logging.jiLoggingLogger;
import valritor.zip.ZipUtil;

/**
 * All state is static, so one index table is loaded once and then shared by every document and id
 * in the process.
 */
public class FontResourceLoader
{
	/**
	 * Null until the first loadIndex call. It is set to an empty table before parsing, so after a
	 * failed download or parse it stays empty but non-null, and later loadIndex calls do not try
	 * again.
	 */
	private static Hashtable<String, FontResource> resourceIndex = null;
	private static boolean resourceIndexLoaded = false;

	/**
	 * Returns the local path of the index file. The name comes from indexFileName and is looked up
	 * in the cache first; otherwise the file is downloaded. Returns null when no usable name is
	 * configured or the download fails. Exceptions are logged, not thrown, and also give null.
	 * Progress lines are logged only when quiet is set.
	 */
	private final static String fetchIndexFile(StatusListener2 status, Component window, String id, boolean quiet)
	{
		String filename = null;
		String indexName = indexFileName(id);
		
		if(indexName==null)
		{
	        if(quiet)
	        	jiLogManager.logText(id, "Font resources: Unable to download file - No valid Font resources index filename provided");
		}
		else
		{	
			try
			{
				filename = ImageOps.findCachedFile(indexName, null, id);
	
				if(filename == null)
				{
					if(quiet)
						jiLogManager.logText(id, "Font resources: '" + indexName + "' not in repository so downloading...");
					
					String statusMessage = Messages.getMessage(1285, id)+"...";
					ThreadUtil.setOperationMessage(statusMessage);
					if (status != null)
						status.statusChanged(new StatusEvent(window, 9, statusMessage));
	
					String indexURLTxt = ViewerSettings.configFor(id).getStringOption(ViewerSettings.PDFfontResourcesIndex);
					// The two-argument URL constructor resolves the configured option against the
					// base URL, so an absolute URL in the option replaces the base entirely.
					URL indexURL = new URL(ThreadUtil.getBaseUrl(id), indexURLTxt);
					filename = ImageOps.downloadFile(indexURL, indexName, window, id, status, quiet);
	
					if (filename == null)
						jiLogManager.logText(id, "Font resources: Unable to download file '" + indexName + "'");
					else if(quiet)
						jiLogManager.logText(id, "Font resources: Downloaded '" + indexName + "'.");
				}
			}
			catch (Exception e)
			{
				jiLogManager.handleException(id, e);
			}
		}
		return filename;
	}

	/**
	 * Only the first call parses the file. The header line gives the version. Version 1.0 lines
	 * are key=file pairs stored as type-1 entries, with the key kept as written. In version 1.1,
	 * lines starting with '#' set the context: '#cmaps' selects the cmap section (mode 1),
	 * '#fonts' selects the font section (mode 2), and '#file' sets the archive name used by the
	 * lines that follow. Data lines seen before any section marker are ignored. Entries with the
	 * same key overwrite earlier ones, and cmaps and fonts share one table.
	 */
	public static void loadIndex(StatusListener2 status, Component window, String id, boolean quiet)
	{
		if (resourceIndex == null)
		{
			resourceIndex = new Hashtable<String, FontResource>();

			String filename = fetchIndexFile(status, window, id, quiet);

			if (filename != null && (new File(filename)).exists())
			{
				BufferedReader fontIndexFile = null;
				try
				{
					fontIndexFile = new BufferedReader(new InputStreamReader(new DataInputStream(new FileInputStream(filename))));

					boolean firstLine = true;
					// 1 = cmap section, 2 = font section
					int mode = -1;
					String version = null;
					String line = null;
					FontResource r;
					String cmapFile = null;
					while ((line = fontIndexFile.readLine()) != null)
					{
						if (firstLine)
						{
							firstLine = false;

							if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
								jiLogManager.logText(id, "Index version: " + line);

							// Drops the first character of the header. An empty first line makes
							// substring throw, and the catch then ends parsing with an empty
							// table.
							version = line.substring(1);

							continue;
						}

						if ("1.0".equals(version))
						{
							String [] temp = line.split("=");
							if(temp.length == 2)
							{
								r = new FontResource(1, temp[0], null, temp[1]);
								resourceIndex.put(temp[0], r);
							}
							else
								jiLogManager.logText(id, "Invalid font resource definition: " + line);
						}
						else if ("1.1".equals(version))
						{
							if (line.startsWith("#"))
							{
								if (line.contains("#cmaps"))
									mode = 1;
								else if (line.contains("#fonts"))
									mode = 2;
								else if (line.contains("#file"))
									cmapFile = line.substring(6);
								continue;
							}

							if (mode == 1)
							{
								String [] temp = line.split("=");
								if(temp.length == 2)
								{
									// Use encoding names for index
									r = new FontResource(1, temp[0].toLowerCase(Locale.ENGLISH), temp[1], cmapFile);
									
									// Shortname is the lookup key
									resourceIndex.put(temp[0].toLowerCase(Locale.ENGLISH), r);
								}
								else
									jiLogManager.logText(id, "Invalid CMAP definition: " + line);
							}
							else if (mode == 2)
							{
								// The group of a font entry is the archive name before its single
								// dot, so 'grp.zip' gives 'grp'. A name with no dot or with two
								// dots splits into a number of parts other than two, and the font
								// line is rejected. A font line that comes before any '#file' line
								// leaves cmapFile null, so split throws and parsing ends.
								String [] temp = cmapFile.split("\\.");
								if(temp.length == 2)
								{
									String code = temp[0];

									// Font shortname is the lookup key, group name 
									// is the cmapFile filename without its extension
									r = new FontResource(2, line.toLowerCase(Locale.ENGLISH), code, cmapFile);
									resourceIndex.put(line.toLowerCase(Locale.ENGLISH), r); 
								}
								else
									jiLogManager.logText(id, "Invalid font definition: " + line);
							}
						}
						else
						{
							// An unknown version stops parsing at the first data line, so the
							// table stays empty.
							jiLogManager.logText(id, "Invalid version: " + version + " - cannot parse");
							break;
						}
					}

					// Closing again in finally does no harm, because BufferedReader.close does
					// nothing once the reader is closed.
					fontIndexFile.close();
				}
				catch (Exception e)
				{
					jiLogManager.handleException(id, e);
				}
				finally
				{
					if (fontIndexFile != null)
					{
						try
						{
							fontIndexFile.close();
						}
						catch (Throwable e)
						{
							jiLogManager.handleException(id, e);
						}
					}
				}
			}
		}
	}
	
	/**
	 * The get uses the encoding exactly as passed while containsKey lowercases it, so callers pass
	 * it already lowercased, as installCmap does.
	 */
	private static String findCmapFile(String encoding)
	{
		String filename = null;

		if (resourceIndex != null && resourceIndex.containsKey(encoding.toLowerCase()))
			filename = resourceIndex.get(encoding).getFile();

		return filename;
	}

	/**
	 * Two-step lookup. The encoding's type-1 entry gives a group, and the first type-2 (font)
	 * entry with that group, compared without case, gives the archive name. Example: the cmap line
	 * 'enc=grp' and a font line read under '#file grp.zip' make this return 'grp.zip'. Version 1.0
	 * entries have no group, so for them the result is null.
	 */
	private static String findFontFile(String encoding)
	{
		String filename = null;
		String groupName = null;

		if (resourceIndex != null)
		{
			// Take cmap (encoding) and use it to find the group name. 
			// Remember that the index maps shortnames to encodings and that
			// several fonts can have the same encoding (and thus the same cmap)
			if(resourceIndex.containsKey(encoding.toLowerCase()))
			{
				groupName = resourceIndex.get(encoding).getGroup();
			}
			
			// With a valid group name, go through the entire index and look for the
			// font resource of that group
			if(groupName != null)
			{
				// Hashtable iteration order is unspecified, so when several font entries share a
				// group, any one of their files may be returned.
				Iterator<String> e = resourceIndex.keySet().iterator();
				while (e.hasNext())
				{
					String key = e.next();

					FontResource r = resourceIndex.get(key);
					
					if (r.getType() == 2)
					{
						if (r.getGroup().equalsIgnoreCase(groupName)) {
							filename = r.getFile();
							break;
						}
					}
				}
			}
		}

		return filename;
	}
	
	/**
	 * Extract the index file name from the font resources index URL
	 */
	private static String indexFileName(String id)
	{
		String filename = null;
		
		String indexName = ViewerSettings.configFor(id).getStringOption(ViewerSettings.PDFfontResourcesIndex);
		
		if(indexName!= null)
		{
			int f = indexName.lastIndexOf("/");
			
			if(f != -1 && indexName.length() > f)
				filename = indexName.substring(f+1);
			else
				filename = indexName;
	
			if(filename !=null)
			{
				if(!filename.contains("."))
				{
					if(jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
						jiLogManager.logText(id, "Index file name invalid: " + indexName);
	
					filename = null;
				}
			}
			else if(jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
				jiLogManager.logText(id, "No index file name supplied");
		}
		
		return filename;
	}
	
	/**
	 * Returns everything before the last '/' of the configured index option, so 'a/b/index.txt'
	 * gives 'a/b'. With no '/', or an empty option, it falls back to the thread's base URL as
	 * text, and returns null when that is also absent.
	 */
	private static String indexDirectory(String id)
	{
		String dirpart = null;
		String indexName = ViewerSettings.configFor(id).getStringOption(ViewerSettings.PDFfontResourcesIndex);
		
		if(!ViewerUtil.isEmpty(indexName))
		{
			int f = indexName.lastIndexOf("/");
			if(f != -1)
				dirpart = indexName.substring(0,f);
		}
		
		if(ViewerUtil.isEmpty(dirpart))
		{
			if(ThreadUtil.getBaseUrl(id)!=null)
				dirpart = ThreadUtil.getBaseUrl(id).toString();
		}
		
		return dirpart;
	}

	/**
	 * Lists the lowercased names of the files in the 'cmap' folder under the path built for
	 * pathID, leaving out '.lst' files. File.list returns null for a missing folder, which gives
	 * an empty array. The array is sized for all entries and then trimmed to the k names kept.
	 */
	public static String[] listInstalledCmaps(String pathID, String id)
	{
		String[] encodings = null;
		String dir = null;

		dir = PathUtil.buildPath(pathID, id) + File.separator + "cmap";
		
		String[] files = (new File(dir)).list();
		if (files == null)
			encodings = new String[0];
		else
		{
			encodings = new String[files.length];
			int k = 0;
			for (int i = 0; i < encodings.length; i++)
			{
				if (!files[i].toLowerCase().endsWith(".lst"))
					encodings[k++] = files[i].toLowerCase(Locale.ENGLISH);
			}
			encodings = Arrays.copyOf(encodings, k);
		}

		if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
			jiLogManager.logText(id, "Found " + encodings.length + " installed cmaps");

		return encodings;
	}

	/**
	 * Same as listInstalledCmaps, but for the 'font' folder.
	 */
	public static String[] listInstalledFonts(String pathID, String id)
	{
		String[] encodings = null;
		String dir = null;

		dir = PathUtil.buildPath(pathID, id) + File.separator + "font";
		
		String[] files = (new File(dir)).list();
		if (files == null)
			encodings = new String[0];
		else
		{
			encodings = new String[files.length];
			int k = 0;
			for (int i = 0; i < encodings.length; i++)
			{
				if (!files[i].toLowerCase().endsWith(".lst"))
					encodings[k++] = files[i].toLowerCase(Locale.ENGLISH);
			}
			encodings = Arrays.copyOf(encodings, k);
		}

		if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
			jiLogManager.logText(id, "Found " + encodings.length + " installed fonts");

		return encodings;
	}

	/**
	 * Only the installed names are lowercased before the exact comparison, so the encoding must
	 * already be lowercase to match. A null encoding or a null list gives false.
	 */
	private static boolean isCmapInstalled(String encoding, String[] cmaps, String id)
	{
		boolean installed = false;

		if(encoding != null && cmaps != null)
		{		  
			for(int i=0; i< cmaps.length; i++)
			{	
				if(encoding.equals(cmaps[i].toLowerCase(Locale.ENGLISH)))
				{
					installed = true;
					if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
						jiLogManager.logText(id,"Cmap for encoding "+ encoding + " already installed");
						
					break;
				}
			}
		}

		return installed;
	}
	
	/**
	 * True only when every type-2 entry in the encoding's group has its font name in fonts. It is
	 * false when the encoding has no entry, or when its entry has no group, as with version 1.0
	 * entries. If no font entry shares the group, nothing is checked and the pack counts as
	 * installed. resourceIndex must be non-null here.
	 */
	private static boolean isFontPackInstalled(String encoding, Set<String> fonts)
	{
	  boolean ok = true;
	  
	  FontResource r = resourceIndex.get(encoding.toLowerCase());
	  if(r==null)
	  {
	    // no font resource for this encoding, so the font pack is treated as not installed
	    ok = false;
	  }
	  else
	  {
	    String groupName = r.getGroup();
	    if(groupName==null)
	    {
	      ok = false;
	    }
	    else
      {
        String code = null;

        Iterator<String> e = resourceIndex.keySet().iterator();
        while (e.hasNext())
        {
          String key = e.next();

          r = resourceIndex.get(key);

          if (r.getType() == 2)
          {
            if (r.getGroup().equalsIgnoreCase(groupName))
            {
              code = r.getKey();
              if (!fonts.contains(code.toLowerCase(Locale.ENGLISH)))
              {
                ok = false;
              }
            }
          }
        }
      }
	  }
	  
	  return ok;
	}
	
	/**
	 * Returns true only when installCmap installed at least one cmap; font-pack installs do not
	 * change the result. It returns false at once when the scratch file already exists or cannot
	 * be created. Exceptions are logged to both loggers and end the work, but resourcesLoaded
	 * keeps any true already set. The document and the scratch file are closed in finally.
	 */
	public static boolean buildFontList(final FilterRequest request, final boolean quiet, Component window, final String id, final jiLoggingLogger logger, final String[] cmaps, String[] fonts, final EntryStore table, final String pathID, LabelSource labels)
	{
		if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
			jiLogManager.logText(id, "Building list of fonts used in document...");

		// Point the font directories at the local resources
		if(quiet)
		  System.setProperty("org.jpedal.fontdirs", ImageOps.getResourceDirectory(id)+"\\pdf\\font");

		boolean resourcesLoaded = false;
		
		PDDocument pdfDocument = null;
		RandomAccessFile splitRaf = null;
		try
		{
			// Server mode or an encrypted source selects the in-memory buffer instead of the disk
			// scratch file.
			boolean useSecureScratch = ViewerUtil.isServerMode();

			if (request.dataSource.isEncrypted())
				useSecureScratch = true;

			String path = null;

			CacheManager cacheManager = CacheManager.forDocument(id);

			// The scratch file is created even when the in-memory buffer is used. A file that
			// already exists counts as a clash, and the method gives up rather than share it.
			File f = new File(cacheManager.scratchPath(CacheManager.scratchSuffix(), useSecureScratch));

			if (f.exists())
			{
				jiLogManager.logText(id, "*** Cannot build font list - scratch file clash");
				return false;
			}
			
			if(!f.createNewFile())
			{
				jiLogManager.logText(id, "*** Cannot build font list - cannot create scratch file");
				return false;
			}
			
			if (useSecureScratch)
			{
				// A secure scratch is kept in memory, so no plain document data reaches the disk.
				pdfDocument = PDDocument.load(request.dataSource.openInputStream(), new RandomAccessBuffer());
			}
			else
			{
				splitRaf = new RandomAccessFile(f, "rw");
				pdfDocument = PDDocument.load(request.dataSource.openInputStream(), splitRaf);
			}

			List kids = pdfDocument.getDocumentCatalog().getAllPages();
			
			Vector fontList = new Vector();
			if(kids!=null && kids.size() > 0)
			{
				fontList = collectFonts(kids);

				// Find Encodings used by type0 fonts
				Vector type0Encodings = new Vector();
				
				Iterator e = fontList.iterator();
				
				String encoding = null;
				String type = null;
				
				String font = null;
				while(e.hasNext())
				{
					PDFont pdFont = (PDFont)e.next();
					
					font = pdFont.getBaseFont();
					
					if(font != null)
					{

						// Strips any six-character prefix followed by '+', so 'ABCDEF+Name'
						// becomes 'Name'. Unlike isSubset, this test does not require capital
						// letters.
						if(font != null && font.length() > 7 && font.charAt(6)=='+')
							font = font.substring(7);
						
						type = pdFont.getSubType();
						String lType = type.toLowerCase(Locale.ENGLISH);
						encoding = getEncodingName(pdFont); 
						// getEncodingName never returns null, so lowercasing is safe. A font with
						// no /Encoding gives an empty string.
						String lEncoding = encoding.toLowerCase(Locale.ENGLISH);
						
						boolean hasType3 = lEncoding.equals("identity-h") || lEncoding.equals("identity-v");
						boolean embedded = isEmbedded(pdFont);
						boolean subsets = isSubset(pdFont);
		
						if(!ViewerUtil.isServerMode())
						{
							// The key has the form 'Name (Type0, Identity-H)', or 'Name
							// (TrueType)' when the encoding is empty.
							String key = font + " (" + type;
							
							if(encoding.length() > 0)
								key = key + ", " + encoding;
							
							key = key + ")";
		
							String value = "";
	
							// An embedded font is reported as 'Embedded' even when its cmap is
							// missing. A non-embedded subset with no missing cmap gets the value '
							// subset', with a leading space.
							if(embedded)	// Honour embedded first
								value = "Embedded";
							else if (!quiet && lType.equals("type0") && !isCmapInstalled(encoding, cmaps, id))
								value = "* cmap " + encoding + " missing *";
		
							if(subsets)
								value = value + " subset";
							
							table.put(key, value);
						}
						
						if(lType.equals("type0"))
						{
							// Each Type0 encoding is kept once, with its case as found in the
							// document.
							if(!type0Encodings.contains(encoding))
								type0Encodings.add(encoding);
						}
					}						
				}
				
				try
				{
					// Setting the document to null after closing it keeps the finally block from
					// closing it a second time.
					pdfDocument.close();
				}
				catch(IOException ee){}
				pdfDocument = null;

				boolean warningShown=false;
				
				for (String enc : (Vector<String>)type0Encodings)
				{
					String lEnc = enc.toLowerCase(Locale.ENGLISH);
					
					// This check uses the lowercased encoding, so it can give a different answer
					// from the check made while building the table.
					if (!isCmapInstalled(lEnc, cmaps, id))
					{
						// only need for Type 0
						if(quiet)
						{
							if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
								jiLogManager.logText(id,"Font "+ font + " requires cmap " + lEnc);

							if (installCmap(request, cmaps, lEnc, window, id, pathID, labels))
								resourcesLoaded = true;
						}
						else
						{
							jiLogManager.logText(id, "*** cmap missing for encoding " + lEnc + " but no resources supplied ***");

							// Advise the user once that font resources are missing
							if(!ViewerUtil.isServerMode() && PropertyAccess.getBooleanProperty(ViewerSettings.PDFMissingFontResourcesWarning, id) && !warningShown)
							{
								warningShown=true;
								Dialogs.showMessage(ProductNames.resolveProductName(id), "This document may not display correctly as some font resources are missing", window, null, null, id, false);
							}
						}
					}

					// Runs for every Type0 encoding, whether or not quiet is set and whatever the
					// cmap check found. A fresh set is built from the fonts array on each pass.
					if (!isFontPackInstalled(lEnc, new HashSet<String>(Arrays.asList(fonts))))
					{
						if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
							jiLogManager.logText(id,"Font pack for font "+ font + " needs to be installed");

						installFontPack(request, fonts, lEnc, window, id, pathID, labels);
					}
					else
					{
						if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
							jiLogManager.logText(id,"Font pack for font "+ font + " already installed");
					}
				}
			}
		}
		catch (Exception e)
		{		
			logger.log("*** Cannot build font list as an exception occurred", e);			
			jiLogManager.handleException(id, e);
		}
		
		finally
		{
			if (pdfDocument != null)
			{
				try
				{
					pdfDocument.close();
				}
				catch(IOException ee){}
			}
			if (splitRaf != null)
			{
				try
				{
					splitRaf.close();
				}
				catch(IOException ee){}
			}
		}
		
		return resourcesLoaded;
	}
	
	/**
	 * Collects distinct PDFont objects from each page's resources and from the resources of each
	 * annotation's normal appearance stream. Vector.contains tests with equals and keeps
	 * first-seen order. Because the test is linear, the cost grows with the square of the number
	 * of fonts.
	 */
	static Vector collectFonts(List kids) throws Exception
	{
		Vector fontList = new Vector();
		Object[] resources=null;
		List annots;
	    
	    for(int n=0 ; n< kids.size() ; n++)
		{
			PDPage pdPage = (PDPage) kids.get(n); // list with our pages
			PDResources res = pdPage.findResources();
			Map fonts = res.getFonts();
	
			resources=fonts.values().toArray();
	
			//collect the fonts of the page
			for(int t=0;t<resources.length;t++)
			{
				PDFont font = (PDFont)resources[t];
				//store to stop duplication
				if(!fontList.contains(font))
					fontList.add(font);
			}
	
			annots=pdPage.getAnnotations(); //all annotations of the page
			for(int f=0;f<annots.size();f++)
			{
			    PDAnnotation annot=(PDAnnotation)annots.get(f);
	
			    PDAppearanceDictionary pads=annot.getAppearance();
			    
			    
			    if(pads!=null)
			    {
			    	pads.getNormalAppearance();
					
			    	COSDictionary dict=pads.getDictionary();
					
					//pull out of lazy loading
					if((Object)dict instanceof COSObject)
						dict=(COSDictionary)((COSObject)(Object)dict).getObject(); 
					
		            // /N is the normal appearance. Only its single-stream form is scanned; a
		            // dictionary of appearance states fails the stream test below and is skipped.
		            COSName key = COSName.getPDFName("N");
		            COSBase obj = dict.getItem(key);
					
		            if(obj instanceof COSObject)
		            	obj=((COSObject) obj).getObject();
		            
	
		            if(obj instanceof COSStream)
		            {
		                COSStream cosObject = (COSStream) obj;
		                COSBase subDict2 = cosObject.getItem(COSName.RESOURCES);
						
						if(subDict2 instanceof COSObject)
							subDict2=((COSObject)subDict2).getObject();
							            
		                // An appearance stream without /Resources gets an empty PDResources, so it
		                // adds no fonts.
		                PDResources pdfResources = subDict2 == null ? new PDResources() : new PDResources((COSDictionary)subDict2);
		                Map fontsList = pdfResources.getFonts();
		                resources=fontsList.values().toArray();
					
		                //collect the fonts of the appearance stream
						for(int t=0;t<resources.length;t++)
						{
							PDFont font = (PDFont)resources[t];
							
							//store to stop duplication
							if(!fontList.contains(font))
								fontList.add(font);
						}
		            }
			    }
			}
		}
		
		return fontList;
	}
	
	/**
	 * Looks up the cmap archive for the encoding and installs it through loadFontResource. Returns
	 * true only when that succeeds; a missing index entry is only logged.
	 */
	private static boolean installCmap(FilterRequest request, String[] cmaps, String encoding, Component window, String id, String pathID, LabelSource labels)
	{
		boolean installedCmaps = false;
		String filename = findCmapFile(encoding.toLowerCase(Locale.ENGLISH));

		if (filename != null)
		{	
			 if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
				 jiLogManager.logText(id, "Loading resources for encoding " + encoding + " from file " + filename);
			 
			if (loadFontResource(window, id, request.listener, request.raw, request.multiPage, filename, labels))
				installedCmaps = true;
			else
				jiLogManager.logText(id, "*** Could not install cmap due to previous error");
		}
		else
			jiLogManager.logText(id, "*** Could not find cmap for encoding " + encoding);

		return installedCmaps;
	}
	
	/**
	 * Like installCmap, but uses the font archive found through the group lookup. Failures are
	 * only logged and nothing is returned.
	 */
	private static void installFontPack(FilterRequest request, String[] fonts, String encoding, Component window, String id, String pathID, LabelSource labels)
	{
		String filename = findFontFile(encoding.toLowerCase(Locale.ENGLISH));

		if (filename != null)
		{	
			 if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
				 jiLogManager.logText(id, "Loading fonts for encoding " + encoding + " from file " + filename);
			 
			if (loadFontResource(window, id, request.listener, request.raw, request.multiPage, filename, labels))
				fonts = listInstalledFonts(pathID, id);
			else
				jiLogManager.logText(id, "*** Could not install font due to previous error");
		}
		else
			jiLogManager.logText(id, "*** Could not find fonts for encoding " + encoding);
	}

	
	/**
	 * Uses a non-empty cached copy of the archive if there is one, otherwise downloads it into the
	 * download directory. It then extracts the archive with ZipUtil under the path built for
	 * 'PDF', deletes the archive, and returns true only when extraction succeeds. Any exception
	 * gives false. The finally block clears the loading state on every path, including the return
	 * inside the try.
	 */
	public static final boolean loadFontResource(Component window, String id, StatusListener2 status, boolean selfInstall, boolean masterMode, String filename, LabelSource labels)
	{
		String baseurl = indexDirectory(id);
		if(ViewerUtil.isEmpty(baseurl) && ThreadUtil.getBaseUrl(id)!=null)
		  baseurl = ThreadUtil.getBaseUrl(id).toString();
				
		// These lines run before the try, so a null baseurl makes endsWith throw to the caller
		// instead of returning false.
		if (!ViewerUtil.isServerMode() && baseurl.endsWith("/"))
			baseurl = baseurl.substring(0, baseurl.length() - 1);

		int errorCode = 0;

		String expID = "PDF";

		boolean isExported = true;

		try
		{
			if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
				jiLogManager.logText(id, "Loading Font Resource...");

			// Each text comes from labels when one is given, otherwise from localized messages.
			String title = downloadStatus(id, labels);
			String downloadTxt = checkStatus(id, labels);
			String expTxt = exportStatus(id, labels);
			String releaseTxt = installStatus(id, labels);

			ThreadUtil.setOperationMessage(title);

			if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
				jiLogManager.logText(id, "loading " + filename + "...");

			String cachedFile = null;
			String fileURL = ImageOps.findCachedFile(filename, null, id);
			
			if(fileURL != null)
				fileURL = FileUtils.canonicalPath(fileURL, id);
				
			// Handle situation were 0 length file stored in repository
			try
			{
				if (fileURL != null)
				{
					// A zero-length cached file is deleted and treated as not cached, so it is
					// downloaded again.
					if (FileUtils.lengthOf(fileURL, id)<=0)
					{
						// Erase zero length file
						try
						{
							FileUtils.deleteFile(fileURL, id);
						}
						catch (Exception e)
						{
							jiLogManager.handleException(id, e);
						}
						
						fileURL=null;
					}
				}
			}
			catch (Exception e)
			{
				jiLogManager.handleException(id, e);
			}
			
			if (fileURL == null)	// not already cached
			{
				ThreadUtil.setOperationMessage(downloadTxt);

				if (status != null)
					status.statusChanged(new StatusEvent(window, 1, downloadTxt));

				if (!masterMode && !selfInstall)
				{
					if (status != null)
						status.statusChanged(new StatusEvent(window, 9, downloadTxt));
				}
				String path = ImageOps.getDownloadDirectory(id);
				path = FileUtils.canonicalPath(path, id);
				String localFilename = filename;
				String fullFilename = path + "/" + localFilename;
				
				if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
					jiLogManager.logText(id, "downloading " + filename + " to " + path + "...");

				try
				{
					boolean standAlone=false;
					ImageOps.downloadResource(2, localFilename, baseurl, status, window, id, fullFilename, null, null, standAlone);
					// The cache is queried again after the download, so cachedFile stays null
					// unless the download registered the file.
					cachedFile = ImageOps.findCachedFile(filename, null, id);				
				}
				catch (Exception e)
				{
					jiLogManager.handleException(id, e);
					cachedFile = null;
				}

				if (cachedFile != null)	// downloaded, so export
				{
					ThreadUtil.setOperationMessage(expTxt);

					if (status != null)
						status.statusChanged(new StatusEvent(window, 1, expTxt));

					if (!masterMode && !selfInstall)
						if (status != null)
							status.statusChanged(new StatusEvent(window, 9, expTxt));

					if (status != null)
						status.statusChanged(new StatusEvent(window, 4, "0"));

					String spath = path;
					spath = spath + "/" + filename;

					// From here on, the archive is read from the download directory path rather
					// than from the path returned by the cache.
					fileURL = spath;
				}

				ThreadUtil.setOperationMessage(title);

				if (fileURL != null)
				{
					long fileSize = FileUtils.lengthOf(fileURL, id);
		
					if (fileSize > 0)
					{	
						fileURL = FileUtils.canonicalPath(fileURL, id);					

						if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
							jiLogManager.logText(id, "Auto-Update, #9 downloaded (" + ViewerUtil.formatSize(fileSize, id) + ")...");
					}
					else
					{
						// An empty downloaded file is deleted and counts as a failure. The change
						// to filename only affects the log line.
						try
						{
							FileUtils.deleteFile(fileURL, id);  // delete empty file
						}
						catch (Exception e)
						{
							jiLogManager.handleException(id, e);
						}

						filename = ThreadUtil.getBaseUrl(id) + filename;

						if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
							jiLogManager.logText(id, "File not found! (" + filename + ")...");

						isExported = false;
						fileURL = null;
					}
				}
			}

			if (fileURL != null)
			{
				if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
					jiLogManager.logText(id, "Auto-Update, exporting Font Resource " + filename + "...");

				ThreadUtil.setOperationMessage(expTxt);

				if (status != null)
					status.statusChanged(new StatusEvent(window, 1, expTxt));

				if (!masterMode && !selfInstall)
					if (status != null)
						status.statusChanged(new StatusEvent(window, 9, expTxt));

				String root = PathUtil.buildPath(expID, id);

				boolean overwrite = false;

				// Whether extraction may overwrite files that already exist is taken from the
				// ImageOps setting.
				if(ImageOps.isOverwriteEnabled(id))
					overwrite=true;

				boolean overwritten = ZipUtil.extract(fileURL, root, null, true, id, false, true, StatusEvent.forListener(status), false, false, overwrite, null, null, null);

				if (overwritten)
				{
					if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
						jiLogManager.logText(id, "Auto-Update, expanded.");
					isExported = true;
				}
				else
				{
					try
					{
						FileUtils.deleteFile(fileURL, id);  // delete archive
					}
					catch (Exception e)
					{
						jiLogManager.handleException(id, e);
					}

					if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
						jiLogManager.logText(id, "Auto-Update, unable to expand " + filename + "!");
					isExported = false;
				}

				// The extracted archive is deleted on both outcomes, so a later call downloads it
				// again.
				try
				{
					if (fileURL != null)
						FileUtils.deleteFile(fileURL, id);
				}
				catch (Exception e)
				{
					jiLogManager.handleException(id, e);
				}

				// delete the downloaded copy in the repository
				try
				{
					if (filename != null)
					{
						String fname = cachedFile;
						// Backslashes are turned into forward slashes before the repository copy
						// is deleted.
						fname = ViewerUtil.replaceAll(FileUtils.canonicalPath(fname, id), "\\", "/");  //use forward slashes

						FileUtils.deleteFile(fname, id);
					}
				}
				catch (Exception e)
				{
					jiLogManager.handleException(id, e);
				}
			}
			else
			{
				isExported = false;
			}

			if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
				jiLogManager.logText(id, "Loaded status: " + isExported);

			if (isExported)
			{

				if (status != null)
				{
					// The install message is sent only on success and only when a listener is
					// present. With neither master nor self-install mode it also becomes the
					// operation message.
					if ((!masterMode) && (!selfInstall))
						ThreadUtil.setOperationMessage(releaseTxt);

					status.statusChanged(new StatusEvent(window, 1, releaseTxt));

					if ((!masterMode) && (!selfInstall))
						status.statusChanged(new StatusEvent(window, 9, releaseTxt));
				}
			}

			return isExported;

		}
		catch (Exception e)
		{
			jiLogManager.handleException(id, e);
		}
		finally
		{
			if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
				jiLogManager.logText(id, "Load complete.");

			ThreadUtil.setLoading(false, 0, null, null);
		}

		return false;
	}

	
	/**
	 * Text for the finished install step. The other helpers below follow the same pattern: a
	 * supplied LabelSource wins, otherwise localized messages are joined by a space and '...' is
	 * added.
	 */
	private static String installStatus(String id, LabelSource labels) 
	{
		if(labels!=null)
			return labels.getLabel(4);
		else
			return Messages.getMessage(758, id)+ " " + Messages.getMessage(764, id) + "...";
	}

	/**
	 * Used as the operation title for the whole load.
	 */
	private static String downloadStatus(String id, LabelSource labels) 
	{
		if(labels!=null)
			return labels.getLabel(6);
		else
			return Messages.getMessage(758, id) + " " + Messages.getMessage(1860, id) + "...";
	}

	/**
	 * Shown while downloading.
	 */
	private static String checkStatus(String id, LabelSource labels) 
	{
		if(labels!=null)
			return labels.getLabel(7);
		else
			return Messages.getMessage(708, id) + " " + Messages.getMessage(1860, id) + "...";
	}

	/**
	 * Shown while exporting and extracting.
	 */
	private static String exportStatus(String id, LabelSource labels) 
	{
		if(labels!=null)
			return labels.getLabel(8);
		else
			return Messages.getMessage(709, id) + " " + Messages.getMessage(1860, id) + "...";

	}

	private static void notifyStatus(StatusListener2 status, StatusEvent event)
	{
		if (status != null)
			status.statusChanged(event);
	}
	

	/**
	 * The name of a font's /Encoding entry, or of the /BaseEncoding of an encoding dictionary;
	 * an empty string when the font names none.
	 */
	private static String getEncodingName(PDFont pdFont)
	{
		// getDictionaryObject resolves indirect references, so an /Encoding given as an object
		// reference is still seen as a name or a dictionary. A dictionary without /BaseEncoding,
		// or any other value, gives an empty string.
		COSBase enc = ((COSDictionary)pdFont.getCOSObject()).getDictionaryObject(COSName.ENCODING);
		if (enc instanceof COSName)
			return ((COSName)enc).getName();
		if (enc instanceof COSDictionary)
		{
			String base = ((COSDictionary)enc).getNameAsString(COSName.BASE_ENCODING);
			if (base != null)
				return base;
		}
		return "";
	}

	/**
	 * Whether the font program is in the document (for a Type0 font, in its descendant font).
	 */
	private static boolean isEmbedded(PDFont pdFont)
	{
		// For a Type0 font the descriptor belongs to the descendant font. Without a descendant,
		// the font's own descriptor is used.
		PDFontDescriptor fd = (pdFont instanceof PDType0Font && ((PDType0Font)pdFont).getDescendantFont() != null)
				? ((PDType0Font)pdFont).getDescendantFont().getFontDescriptor() : pdFont.getFontDescriptor();
		// A null descriptor, or one of any other descriptor type, counts as not embedded.
		if (!(fd instanceof PDFontDescriptorDictionary))
			return false;
		PDFontDescriptorDictionary d = (PDFontDescriptorDictionary)fd;
		// Any of the three PDF font file streams counts: FontFile, FontFile2 or FontFile3.
		return d.getFontFile() != null || d.getFontFile2() != null || d.getFontFile3() != null;
	}

	/**
	 * Whether the font is a subset: its base name starts with a six-letter tag and '+'.
	 */
	private static boolean isSubset(PDFont pdFont)
	{
		String name = pdFont.getBaseFont();
		if (name == null || name.length() < 7 || name.charAt(6) != '+')
			return false;
		// Only capitals A to Z are accepted, so 'ABCDEF+Name' is a subset and 'abcdef+Name' is
		// not.
		for (int i = 0; i < 6; i++)
			if (name.charAt(i) < 'A' || name.charAt(i) > 'Z')
				return false;
		return true;
	}
}
