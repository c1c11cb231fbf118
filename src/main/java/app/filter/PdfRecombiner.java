/*
 * Turns a document whose first bytes contain a "%Partial" marker into a full PDF by expanding its
 * reference lines. recombine takes a per-file lock, checks for the marker and hands the work to
 * rebuildPage. rebuildPage exports the source to a temp file and may first run recombineObjects in
 * collect-only mode, gathering uncached resource URLs for one bulk download. It then runs
 * recombineObjects again to write the expanded document into the temp file and copies that back
 * over the source. recombineObjects reads lines with readLine, replaces "%*!*@@Ref" lines with the
 * recursively expanded content of fetched font or image resources, turns "%*!*@@Resource" lines
 * into indirect references and copies stream bodies as raw bytes, while RemoteResourceLoader
 * builds resource URLs from the request owner's string and adds download and cache counts to the
 * shared ImageResult.
 */
package app.filter;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import app.document.Document2;
import app.document.RecombineLocks;
import app.document.ViewerSettings;
import ji.document.datasource.DocumentSource;
import ji.document.datasource.FileSource;
import ji.document.datasource.NullDocumentSource;
import app.image.ImageResult;
import app.io.BinaryReader;
import app.io.DataSink;
import app.io.FileUtils;
import app.io.StreamFactory;
import ji.logging.jiLogger;
import app.net.CacheEntry;
import app.net.DataSourceLoader;
import ji.res.ImageOps;
import app.util.PropertyAccess;
import app.util.ViewerUtil;
import ji.v1event.StatusListener2;
import valritor.io.CacheManager;
import valritor.logging.jiLogManager;

/**
 * converts partial documents into standard pdf files
 */
public class PdfRecombiner {

	/**
	 * Marker that follows the leading '%' of a resource line; toXrefReference takes the object
	 * name from the text between this prefix and the first space after it.
	 */
	static public String resourcePrefix = "*!*@@Resource@";
	/**
	 * Line ending written after each copied line and after each inlined resource, so the output
	 * uses CRLF whatever the input used.
	 */
	private static final byte[] lineSeparator = "\r\n".getBytes();

	/**
	 * Returns an ImageResult holding the transfer and cache counters of a successful rebuild. It
	 * returns null when the request is null, the source is not a partial document, the request has
	 * no data source or rebuilding fails. Exceptions from the rebuild are reported and turned into
	 * null.
	 */
	public static ImageResult recombine(FilterRequest request,
			String objectName, jiLogger log) throws Exception {

		ImageResult pResult = null;
		DocumentSource sourceFile = null;

		// With no request, the shared null source serves as the lock object, and isPartialDocument
		// then returns false, so nothing is rebuilt.
		DocumentSource dLock = NullDocumentSource.getInstance();

		if (request != null) {
			sourceFile = request.dataSource;

			/** get a lock for the underlying file 
			 *  any other filter request for the same underlying
			 *  file will wait at this point until lock is released */
			dLock = RecombineLocks.acquireLock(request, objectName, log);
		}

		try {

			synchronized (dLock) {
				// The marker check runs inside the lock. recombineObjects does not write the first
				// line that starts with "%Partial", so a request that waited on the lock normally
				// finds the marker gone and skips the rebuild.
				if (isPartialDocument(request, objectName)) {

					if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
						log.log("recombining to " + sourceFile);
					}

					try {

						if (request != null) {
							if (request.dataSource != null) {
								// pResult is created before rebuilding because the resource loader
								// adds its counters to it during both passes.
								pResult = new ImageResult();
								if (!rebuildPage(request, pResult, log)) {

									log
											.log("recombining page "
													+ request.pageIndex
													+ " failed#1!!!");

									pResult = null;
									return null;
								}
							}
						}

					} catch (Exception e) {
						pResult = null;

						if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
							log.log("recombining failed#2");
						}

						// Failures inside the rebuild are reported here, so callers only see null.
						jiLogManager.handleException(objectName, e);

						return null;
					}
				}
			}

		} finally {
			/** release lock on the underlying file */
			RecombineLocks.releaseLock(dLock);
		}
		// null here means the document was not partial or had no data source.
		return pResult;
	}

	/**
	 * Reads the first 100 bytes of the source and reports whether the text "%Partial" occurs
	 * anywhere in them; a shorter source leaves the rest of the buffer zero. Any failure to open
	 * or read is logged and yields false.
	 */
	private static boolean isPartialDocument(FilterRequest request,
			String sFileName) throws Exception {

		byte[] bPartialTest = null;
		BinaryReader raParc = null;
		boolean bUseThisDoc = false;

		DocumentSource f = (request == null ? null
				: ((request).dataSource));

		try {

			if (f != null) {

				try {
					raParc = StreamFactory.getInstance().openDatasource(f, false,
							false, 0, sFileName);
					bPartialTest = new byte[100];
					raParc.read(bPartialTest);
				} finally {
					if (raParc != null)
						raParc.close();
				}

				// is a genuine incomplete pdf doc
				if (bPartialTest != null
						&& (new String(bPartialTest).indexOf("%Partial") > -1))
					bUseThisDoc = true;
			}

		} catch (Exception e) {

			if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
				jiLogManager.logText(sFileName,
						"unable to detect partial doc");
			}

			jiLogManager.handleException(sFileName, e);
		}

		return bUseThisDoc;
	}

	/**
	 * Rewrites the request's data source in place with the recombined document. Returns true only
	 * when the writing pass of recombineObjects and the cache save have finished. The collect
	 * pass, the bulk download and the cache save sit in the same try, so an exception in any of
	 * them makes the result false and discards the temp file.
	 */
	private static boolean rebuildPage(FilterRequest request,
			ImageResult pResult, jiLogger log) throws Exception {

		// The owner's string form becomes the base URL of every resource request, so resources can
		// only be fetched when it is a URL.
		String clientId = request.owner.toString();
		DocumentSource f = request.dataSource;
		StatusListener2 listener = request.listener;
		FilterContext2 context = request.context;
		String sFileName = request.label;
		int iPageNumber = request.pageIndex;

		DataSourceLoader loader = null;
		CacheEntry response = null;

		BinaryReader raParc = null;
		boolean createdPDF = false;

		String sPreprocessed = null;
		DataSink raPreProc = null;

		try {

			long parseStartTime = System.currentTimeMillis();

			if (f.isAvailable(sFileName)) {

				// Temp file that first receives a copy of the source and then the recombined
				// output; it is copied back over the source only on success and is deleted in
				// either case.
				sPreprocessed = CacheManager.getInstance(sFileName)
						.nextTempFileName();

				try {

					loader = new DataSourceLoader(sFileName);

					response = loader.createEntry(clientId, sFileName);

					/** if the same source file has been specified for the
					 *  output, then make sure we have closed
					 */
					if(request.input != null && f != null && request.input.getSourcePath().equals(f.getLocation()))request.input.close();
					
					// When the request's input reads the same file as the source, it was closed
					// just above, before the source is exported and later overwritten by
					// writeStream.
					f.exportTo(sPreprocessed, sFileName, true);
					// The temp copy is read by the collect pass and then written from offset 0 by
					// the writing pass.
					raPreProc = StreamFactory.getInstance().open(sPreprocessed,
							true, false, 0, sFileName);

					ResourceLoader resourceLoader = null;

					try {

						// Paired with endPreprocessing and release in the finally below, which run
						// whether or not the rebuild succeeds.
						loader.startPreprocessing(listener);

						// One loader and one cache entry serve both passes, so the per-resource
						// cache checks and the accumulated response are shared.
						resourceLoader = new RemoteResourceLoader(clientId, pResult,
								listener, loader, response, log);

						// we accumulate changes to image results into pResult

						raParc = StreamFactory.getInstance().openDatasource(f, true,
								false, 0, sFileName);

						// Bulk mode needs both the per-request bulkresourcerequest switch and the
						// streamer bulk mode setting; otherwise only the writing pass runs.
						if (DataSourceLoader.isEnabled(sFileName, request.properties,
								"bulkresourcerequest")) {

							if (PropertyAccess.getBooleanProperty(ViewerSettings.streamerBulkResourceMode, sFileName)) {

								// The counters are saved because the collect pass moves each
								// queued resource from cached to downloaded in advance; they are
								// restored if the bulk request returns nothing.
								int fontsCached = pResult.fontsCached;
								int imagesCached = pResult.imagesCached;
								int fontsDownloaded = pResult.fontsDownloaded;
								int imagesDownloaded = pResult.imagesDownloaded;

								// decide which resources are required for
								// decoding document
								List<String> unavailableUrls = new ArrayList<String>();
								// Collect-only pass: raCompletePDF is null and a URL list is
								// given, so nothing is written or fetched, and each uncached font,
								// font file and image URL is queued. Example: two uncached images
								// give imagesDownloaded +2 and imagesCached -2.
								recombineObjects(raPreProc, null,
										resourceLoader, sFileName, listener,
										context, loader, iPageNumber, 0,
										pResult, unavailableUrls, jiLogManager
												.isTrace(jiLogManager.TRACE_FILTER), log);

								// Rewinds the temp file so the writing pass writes the recombined
								// document from its start.
								raPreProc.seek(0);

								// The array is filled, in list order, only when the base is a URL.
								URL[] linkedResources = new URL[unavailableUrls
										.size()];

								if (ViewerUtil.isUrl(resourceLoader
										.getBaseUrl())) {
									for (int rw = 0; rw < unavailableUrls
											.size(); rw++) {
										String url = unavailableUrls
												.get(rw);
										linkedResources[rw] = new URL(url
												.toString());
									}
								}

								// get all resources in a single request
								CacheEntry bulkResponse = loader
										.loadBulk(
												18,
												new URL(
														resourceLoader.getBaseUrl()
																+ "&bulkresourcerequest=true"),
												linkedResources, false, true,
												"resources",
												"noconmsg", loader
														.getRequestSettings(), true, context,
												listener, false, null, false);

								// Transfer statistics of the bulk call are added whether or not it
								// returned a response.
								pResult.transferTime += loader.getTransferTime();
								pResult.bytesReceived += loader.getBytesReceived();
								pResult.bytesSent += loader.getBytesSent();

								// A bulk response is merged into the page's cache entry. On null,
								// the counters are restored and the writing pass downloads each
								// queued resource on its own.
								if (bulkResponse != null) {
									if (response != null)
										response
												.accumulate(bulkResponse);
								} else {

									// if we didn't get all resources
									// revert to normal mechanism
									pResult.fontsCached = fontsCached;
									pResult.imagesCached = imagesCached;
									pResult.fontsDownloaded = fontsDownloaded;
									pResult.imagesDownloaded = imagesDownloaded;
								}
							}
						}

						// get remaining resources
						recombineObjects(raParc, raPreProc, resourceLoader,
								sFileName, listener, context, loader,
								iPageNumber, 0, pResult, null, jiLogManager
										.isTrace(jiLogManager.TRACE_FILTER), log);

						// This follows the writing pass above, which read the original source
						// through raParc, fetched any resource still uncached and wrote into the
						// temp file. The page's accumulated response is saved when caching is
						// enabled.
						if (DataSourceLoader
								.isCaching(sFileName)) {
							CacheEntry cached = resourceLoader.getResponse();
							if (cached != null)
								cached.saveToCache(sFileName);
						}

						// Set only after the writing pass and the cache save have finished; it
						// decides whether the temp file is copied back or just deleted.
						createdPDF = true;

					} catch (Exception e2) {

						jiLogManager.logText(sFileName, "Failed#4 to rebuild page " + iPageNumber);
						
						e2.printStackTrace();
					} finally {
						try {
							if (resourceLoader != null)
								resourceLoader.release();
						} catch (Exception e) {
							jiLogManager.handleException(sFileName, e);
						}
					}

				} catch (Exception e2) {
					jiLogManager.logText(sFileName, "Failed#5 to start rebuild page " + iPageNumber);
	
					e2.printStackTrace();
				} finally {

					try {
						// On success the temp file is closed first so that its whole content is
						// read back. It is then streamed into the source and deleted, and
						// raPreProc is nulled so the outer finally does not close it again.
						if (createdPDF) {

							if (raPreProc != null) {

								/**
								 * now write cached file back into local copy of
								 * the document
								 */
								raPreProc.close();
								InputStream is = new FileSource(
										sPreprocessed).openInputStream();

								try {
									f.writeStream(is, sFileName);
								} finally {
									is.close();
								}

								if (FileUtils.exists(
										sPreprocessed, sFileName)) {

									FileUtils
											.deleteFile(
													sPreprocessed,
													sFileName);
								}

								raPreProc = null;
							}
						}
					} catch (Exception e) {
						if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
							jiLogManager.logText(sFileName,
									"Couldn't delete temporary reconstruction page "
											+ iPageNumber + " file: "
											+ e.getMessage());
					}

					// Always ends preprocessing and releases the loader, even after a failure.
					try {
						loader
								.endPreprocessing(listener);
						loader.release();
					} catch (Exception eIgnore) {
						jiLogManager.handleException(sFileName, eIgnore);
					}
				}
			} else {
				if (!f.isAvailable(sFileName))
					jiLogManager.logText(sFileName, "Missing source file for page " + iPageNumber);
			}

			if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
				jiLogManager.logText(sFileName, "time taken to parse doc = "
						+ (System.currentTimeMillis() - parseStartTime) + "ms");
			}

		} finally {

			// Closes whatever is still open; raPreProc is still set here when the rebuild did not
			// succeed.
			if (raPreProc != null)
				raPreProc.close();

			if (raParc != null)
				raParc.close();

			try {
				// The temp file is deleted here only when no PDF was created; after success the
				// block above has already removed it.
				if (!createdPDF)
					if (FileUtils.exists(sPreprocessed,
							sFileName)) {

						FileUtils.deleteFile(
								sPreprocessed, sFileName);
					}
			} catch (Exception e) {
				if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
					jiLogManager.logText(sFileName,
							"Couldn't delete temporary reconstruction page "
									+ iPageNumber + " file: "
									+ e.getMessage());
			}
			
			// drop hold on underlying file
			// if held by this request
			if(request.input != null && request.input.isHeld())request.input.releaseHold();

		}

		return createdPDF;
	}

	/**
	 * Copies raPartialPDF line by line into raCompletePDF and expands reference lines; a null
	 * raCompletePDF makes the pass read-only. With urls null, each referenced resource is opened
	 * and expanded recursively in place; with a list, resources are only queued for bulk loading.
	 * depth counts nested references and is limited so that cyclic references cannot recurse
	 * without end.
	 */
	public static void recombineObjects(BinaryReader raPartialPDF, DataSink raCompletePDF,
			ResourceLoader resourceLoader, String sFileName,
			StatusListener2 listener, Object owner, DataSourceLoader loader,
			int iPageNumber, int depth, ImageResult pResult,
			List<String> urls, boolean traceFine, jiLogger log) throws Exception {

		// Depth 0 is the page itself, so at most ten nested resource levels are accepted before
		// failing.
		if (depth > 10)
			throw new Exception("recombine error, depth");

		String sLine = null;

		// state variables
		int pageStatus = 0;

		// The three found flags and inStream are checked only at the end, and only if a "%Partial"
		// line set pageStatus; referenced resources without that marker need no xref or trailer.
		boolean found_xref = false;
		boolean found_startxref = false;
		boolean found_trailer = false;

		boolean inStream = false;

		// Stream bodies are not copied line by line: streamStart remembers where the stream
		// keyword line began, and at endstream the raw bytes up to that point are copied in one
		// go.
		long streamStart = 0;
		long lengthPrev = 0;
		long lengthThis = 0;

		// position of the start of the current line
		lengthThis = raPartialPDF.length();

		// length() is used as the reader's current offset and remaining() as its end offset;
		// lengthThis holds the offset where the line just read began.
		byte[] inputLine;
		while ((inputLine = readLine(raPartialPDF)) != null) {

			// The first "%Partial" line only sets pageStatus and is not written, so the output no
			// longer carries that marker line.
			if (pageStatus == 0 && startsWithBytes("%Partial", inputLine)) {

				pageStatus = 1;

			} else if (!inStream
					&& startsWithBytes("%*!*@@Ref ", inputLine)) {
				// Everything after the ref marker is the resource name, decoded with the default
				// charset.
				sLine = bytesToString("%*!*@@Ref ".length(), inputLine);

				if (sLine != null) {

					if (traceFine)
						log.log("importing file " + sLine);

					BinaryReader refFile = null;
					try {
						// A font file reference has the form fontfile-OBJ-GEN:CHECKSUM. Example:
						// "fontfile-12-0:abc" gives obj "12", gen "0" and checksum "abc", writes
						// "12 0 obj" before the inlined data and fetches resource "fontfile-abc".
						if (sLine.startsWith("fontfile-")) {

							int start = -1, end = -1, cc = -1;
							if (sLine.length() > 0
									&& (start = sLine.indexOf("-")) > -1
									&& sLine.length() > start + 1
									&& (end = sLine.indexOf("-",
											start + 1)) > -1
									&& sLine.length() > end + 1
									&& (cc = sLine.indexOf(":", end + 1)) > -1) {

								String obj = sLine.substring(start + 1, end);
								String gen = sLine.substring(end + 1, cc);
								String checksum = null;

								if (sLine.length() > cc + 1)
									checksum = sLine.substring(cc + 1, sLine
											.length());

								if (!ViewerUtil.isEmpty(checksum)) {

									// A checksum of -1 is rejected and only logged.
									if (checksum.equalsIgnoreCase("-1") == false) {

										StringBuffer openObj = new StringBuffer();
										openObj.append(obj);
										openObj.append(" ");
										openObj.append(gen);
										openObj.append(" ");
										openObj.append("obj");
										openObj.append("\r\n");

										String sLineObj = openObj.toString();

										// The object header is written before the recursive call
										// appends the resource's lines after it.
										if (raCompletePDF != null)
											raCompletePDF.writeBytes(sLineObj.getBytes());

										String resourceName = "fontfile-"
												+ checksum;

										// Writing pass: the true flag asks openFontResource to try
										// the local temp copy first and, when font file caching is
										// on, to keep a temp copy of what it downloads.
										if (urls == null) {
											refFile = resourceLoader
													.openFontResource(
															resourceName,
															listener, owner,
															loader, true);
										} else {
											// Collect pass: buildResourceUrl with true uses the
											// &sresource= parameter, the same one the writing pass
											// requests with useCache set.
											String bulkUrl = resourceLoader
													.buildResourceUrl(
															resourceName, true);

											// if not already available
											if (ViewerUtil.isUrl(bulkUrl)) {

												// Queued only when the loader has no cached copy,
												// font file caching is on and no temp copy exists. A
												// found temp copy is counted as cached inside
												// openCachedResource, and the opened sink is just
												// closed.
												if (loader.getCached(new URL(bulkUrl)) == null
														&& PropertyAccess
														.getBooleanProperty(
																ViewerSettings.cacheFontFiles,
																sFileName)) {

													DataSink os = resourceLoader.openCachedResource(resourceName,
																			listener,
																			owner,
																			loader);

													if (os == null) {

														// set it to be retrieved
														// in bulk
														urls
																.add(bulkUrl);
														// Counted in advance as downloaded rather than
														// cached; rebuildPage restores both counters if the
														// bulk call fails.
														pResult.fontsDownloaded++;
														pResult.fontsCached--;

													} else
														os.close();
												}
											}
										}
									} else
										log
												.log("Invalid checksum specified "
														+ checksum
														+ " for page "
														+ iPageNumber);
								} else
									log.log("Invalid resource specification "
											+ sLine + " for page "
											+ iPageNumber);
							} else
								log.log("Invalid resource specification "
										+ sLine + " for page " + iPageNumber);
						} else if (sLine.startsWith("font-")) {

							// Plain font references use &resource= and never the local temp copy.
							if (urls == null) {
								refFile = resourceLoader.openFontResource(
										sLine, listener, owner, loader, false);
							} else {
								String bulkUrl = resourceLoader
										.buildResourceUrl(sLine, false);

								if (ViewerUtil.isUrl(bulkUrl)) {
									// if not already available
									if (loader.getCached(new URL(bulkUrl)) == null) {
										// set it to be retrieved in bulk
										urls.add(bulkUrl);

										pResult.fontsDownloaded++;
										pResult.fontsCached--;
									}
								}
							}
						} else if (sLine.startsWith("image-")) {

							// Images follow the same two paths as plain fonts, through
							// openImageResource and buildImageUrl.
							if (urls == null) {
								refFile = resourceLoader.openImageResource(
										sLine, listener, owner, loader);
							} else {
								String bulkUrl = resourceLoader
										.buildImageUrl(sLine);

								// if not already available
								if (ViewerUtil.isUrl(bulkUrl)
										&& loader.getCached(new URL(bulkUrl)) == null) {
									// set it to be retrieved in bulk
									urls.add(bulkUrl);

									pResult.imagesDownloaded++;
									pResult.imagesCached--;
								}
							}
						} else {

							// Any other reference name aborts the whole rebuild with an exception,
							// in both passes.
							log.log("Unknown resource type: "
									+ sLine + " for page "
									+ iPageNumber);

							throw new Exception(
									"Unknown resource type");
						}

						// A fetched resource is expanded recursively into the same output and then
						// followed by a CRLF; its reader is closed even if the expansion throws.
						if (refFile != null) {
							try {

								recombineObjects(refFile, raCompletePDF,
										resourceLoader, sFileName, listener,
										owner, loader, iPageNumber, depth + 1,
										pResult, urls, traceFine, log);

							} finally {
								refFile.close();
								refFile = null;
							}

							if (raCompletePDF != null)
								raCompletePDF.writeBytes(lineSeparator);
						} else if (urls == null) {

							// A missing resource is fatal only in the writing pass; in the collect
							// pass refFile is always null.
							log.log("Unable to obtain resource: "
									+ sLine + " for page "
									+ iPageNumber);

							throw new Exception(
									"Unable to obtain resource");
						}

					} finally {

						if (refFile != null) {

							log
									.log("Resource was not closed correctly for page "
											+ iPageNumber
											+ ", closing now...");

							refFile.close();
							refFile = null;
						}
					}
				}
			} else if (!inStream
					&& startsWithBytes("%*!*@@Resource", inputLine)) {

				// The leading '%' is dropped so the text starts with resourcePrefix. A resource
				// line becomes a single indirect reference line, and an unparsable one, or one met
				// while no output is given, aborts with an exception.
				sLine = bytesToString(1, inputLine);

				if ((sLine = toXrefReference(sLine)) == null
						|| raCompletePDF == null) {

					log.log("Recombine error: " + inputLine
							+ " for page " + iPageNumber);

					throw new Exception("recombine error");
				}

				raCompletePDF.writeBytes(sLine.getBytes());
				raCompletePDF.writeBytes(lineSeparator);

			} else if (!inStream
					&& startsWithBytes("stream", inputLine)) {

				// lengthThis is the offset where the stream keyword line began, so the keyword
				// itself is part of the raw copy.
				streamStart = lengthThis;

				inStream = true;

			} else if (inStream
					&& startsWithBytes("endstream", inputLine)) {

				// Without an output the stream is simply skipped, because its lines were never
				// acted on.
				if (raCompletePDF != null) {
					byte[] buf;
					int rw;

					// Pending line output is flushed before the raw bytes are written after it.
					raCompletePDF.flush();
					lengthPrev = raPartialPDF.length();

					raPartialPDF.seek(streamStart);

					rw = -1;
					int chunksize;
					// The span runs from the start of the stream line through the end of the
					// endstream line. Example: a 120 KiB span is copied as 50, 50 and 20 KiB
					// chunks.
					int left = (int) (lengthPrev - streamStart);
					buf = new byte[chunksize = Math.min(50 * 1024, left)];
					rw = raPartialPDF.read(buf);

					// The loop stops once left reaches zero or a read returns -1, and no read asks
					// for more than left, so it never copies past the endstream line.
					if (rw > 0)
						do {
							if (left <= 0)
								break;
							left -= rw;
							raCompletePDF.write(buf, 0, rw);
							if (left <= 0)
								break;
							rw = raPartialPDF.read(buf, 0,
									Math.min(chunksize, left));
						} while (rw >= 0);

					// Restores the position after the endstream line so readLine continues with
					// the next line.
					raPartialPDF.seek(lengthPrev);
				}

				inStream = false;

			} else if (!inStream) {

				// The first byte picks which single prefix test is run; a match sets the
				// end-of-document flag checked after the loop.
				if (inputLine.length > 0) {
					switch (Character.toLowerCase((char) inputLine[0])) {

					case 's':

						if (startsWithBytes("startxref", inputLine))
							found_startxref = true;

						break;

					case 't':

						if (startsWithBytes("trailer", inputLine))
							found_trailer = true;

						break;

					case 'x':

						if (startsWithBytes("xref", inputLine))
							found_xref = true;

						break;
					}
				}

				// Ordinary lines are written without their terminator and followed by CRLF unless
				// the reader has reached its end, so the last line gets none.
				if (raCompletePDF != null)
					raCompletePDF.writeBytes(inputLine);

				if (raPartialPDF.length() < raPartialPDF.remaining()) {

					if (raCompletePDF != null)
						raCompletePDF.writeBytes(lineSeparator);
				}
			}

			lengthThis = raPartialPDF.length();
		}

		// A partial page must end outside a stream and must contain xref, trailer and startxref
		// lines; otherwise the flags are logged and the rebuild fails.
		if (pageStatus != 0
				&& (!found_xref || !found_trailer || !found_startxref || inStream)) {

			log.log("Found xref=" + found_xref + ", found trailer="
					+ found_trailer + ", found startxref=" + found_startxref
					+ ", in stream=" + inStream);

			throw new Exception("Rebuild failure");
		}
	}

	/**
	 * Decodes the bytes from the given index to the end with the platform default charset.
	 */
	private static String bytesToString(int from, byte[] in) {
		return new String(in, from, in.length - from);
	}

	/**
	 * Decodes only the first what.length() bytes and compares them to what; a shorter line never
	 * matches.
	 */
	private static boolean startsWithBytes(String what, byte[] in) {

		if (in.length < what.length())
			return false;

		// create a string in encoding independent way
		// and compare fixed length portions
		return (new String(in, 0, what.length())).equals(what);
	}

	/**
	 * Returns the next line without its terminator and leaves the reader just after it; an LF, a
	 * CR or a CRLF ends a line. null means the reader was already at its end or nothing was
	 * consumed, while an empty line gives an empty array. Example: from "abc\r\ndef" it returns
	 * "abc" and moves the reader 5 bytes ahead.
	 */
	private static byte[] readLine(BinaryReader in) throws IOException {

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];

		try {
			long startPos = in.length();

			// check if at end of file
			if (startPos >= in.remaining())
				return null;

			// Reads ahead in 1 KiB blocks; lines longer than a block continue across refills.
			int bytesRead = in.read(buf);
			int i = 0, totalBytesRead = 0;
			int b = -1;
			boolean eol = false;

			if (bytesRead < 0)
				eol = true;

			while (!eol) {
				b = buf[i++] & 0xFF;

				switch (b) {

				case (-1):
					eol = true;
					break;

				case ('\n'):
					eol = true;
					break;

				case ('\r'):

					// Offset just after the CR, used when the next byte is not LF, so that byte is
					// left for the next line.
					long fp = startPos + i;

					if (i < bytesRead) {

						eol = true;
						b = buf[i++] & 0xFF;

						if (b != '\n') {
							i--;
							in.seek(fp);
						}
					} else {
						// A CR at the end of a block ends the line without looking at the next
						// block.
						eol = true;
					}
					break;

				default:
					out.write(b);
					break;
				}

				// totalBytesRead counts bytes consumed from earlier blocks, so startPos plus
				// totalBytesRead gives the position after the line.
				if (i >= bytesRead) {
					totalBytesRead += i;
					i = 0;
					bytesRead = in.read(buf);
					if (bytesRead < 0)
						break;
				}
			}

			totalBytesRead += i;
			// Seeking back discards the read-ahead beyond the terminator.
			in.seek(startPos + totalBytesRead);

			if (totalBytesRead == 0 || (b == -1 && out.size() == 0))
				return null;

		} catch (IOException e) {
			// An EOFException ends the line with what was collected so far; other I/O errors
			// propagate.
			if (!(e instanceof EOFException))
				throw e;
		}

		return out.toByteArray();
	}

	private static String toXrefReference(String sLine) {

		if (sLine.startsWith(resourcePrefix)) {

			try {

				int gap = sLine.indexOf(' ', resourcePrefix.length());

				if (gap > -1) {

					String sObject = sLine.substring(resourcePrefix.length(),
							gap);

					StringTokenizer st = new StringTokenizer(sLine.substring(
							gap + 1, sLine.length()).trim(), ";");

					String token;
					String uriFile_b;
					String uriPage_b;
					long XrefPageObj = 0, dictPageObj = 0;
					long numberOfGenerations = 0;
					long byteOffset = 0;
					int i = 0;

					try {
						while (st.hasMoreElements()) {

							token = st.nextToken();

							switch (i) {

							case 0:
								uriFile_b = token;
								break;

							case 1:
								uriPage_b = token;
								break;

							case 2:
								XrefPageObj = Long.parseLong(token);
								break;

							case 3:
								dictPageObj = Long.parseLong(token);
								break;

							case 4:
								numberOfGenerations = Long.parseLong(token);
								break;

							case 5:
								byteOffset = Long.parseLong(token);
								break;
							}
							i++;
						}

						return "/" + sObject + " "
								+ numberOfGenerations + " " + byteOffset
								+ " R";

					} catch (NumberFormatException e) {
						return null;
					}
				}

			} catch (Exception e) {
				jiLogManager.handleException("", e);
			}
		}

		return null;
	}

	/**
	 * Supplies resource readers and URLs to recombineObjects: the open methods fetch for the
	 * writing pass, and the build methods give the URLs the collect pass queues for bulk loading.
	 * getResponse returns the entry that downloaded resources were merged into.
	 */
	public interface ResourceLoader {

		public CacheEntry getResponse();

		public void release();

		public String getBaseUrl();

		String buildImageUrl(String resourceName);

		BinaryReader openImageResource(String resourceName, StatusListener2 listener,
				Object owner, DataSourceLoader loader);

		DataSink openCachedResource(String resourceName,
				StatusListener2 listener, Object owner, DataSourceLoader loader);

		String buildResourceUrl(String resourceName, boolean param);

		BinaryReader openFontResource(String resourceName, StatusListener2 listener,
				Object owner, DataSourceLoader loader, boolean useCache);
	}

	/**
	 * Fetches resources over the network by appending resource parameters to baseUrl. It adds its
	 * download and cache counts to the shared ImageResult and merges each downloaded resource into
	 * the page's cache entry.
	 */
	private static class RemoteResourceLoader implements ResourceLoader {

		ImageResult image = null;
		CacheEntry response = null;
		String baseUrl = "";
		jiLogger log;

		public RemoteResourceLoader(String baseUrl, ImageResult image,
				StatusListener2 listener, DataSourceLoader loader,
				CacheEntry response, jiLogger log) {
			this.baseUrl = baseUrl;
			this.image = image;
			this.response = response;
			this.log = log;
		}

		@Override
		public final CacheEntry getResponse() {
			return this.response;
		}

		@Override
		public final void release() {
			this.image = null;
			this.response = null;
		}

		/**
		 * Names the local temp copy of a resource in the owner's cache, keyed by the resource name
		 * with .tmp appended.
		 */
		private final String tempFileName(String resourceName, String owner) {
			return ImageOps.getCacheFileName(resourceName + ".tmp",
					"stream", owner);
		}

		@Override
		public final DataSink openCachedResource(String resourceName,
				StatusListener2 listener, Object owner, DataSourceLoader loader) {

			// Returns an open temp copy if one exists for this resource and counts it as cached; a
			// missing copy or any exception gives null.
			DataSink result = null;

			try {

				String sPreprocessed = tempFileName(resourceName, ((Document2) owner)
						.getParentId());

				if (sPreprocessed != null
						&& FileUtils.exists(sPreprocessed,
								((Document2) owner).getParentId())) {

					image.fontsCached++;
					result = StreamFactory.getInstance().open(
							sPreprocessed, false, false, 0,
							((Document2) owner).getParentId());
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}

		@Override
		public final String buildResourceUrl(String resourceName, boolean suppressCount) {
			String resourceUrl = null;
			// null when the base is not a URL; callers test the result with isUrl.
			if (ViewerUtil.isUrl(getBaseUrl())) {

				if (suppressCount) {
					resourceUrl = getBaseUrl() + "&sresource=" + resourceName;
				} else {
					resourceUrl = getBaseUrl() + "&resource=" + resourceName;
				}
			}
			return resourceUrl;
		}

		@Override
		public final BinaryReader openFontResource(String resourceName,
				StatusListener2 listener, Object owner, DataSourceLoader loader,
				boolean useCache) {

			BinaryReader resource = null;

			// Only a Document2 owner supplies the parent id used for settings and file names; any
			// other owner gets null.
			if (!(owner instanceof Document2))
				return null;

			String sFileName = ((Document2) owner).getParentId();

			if (ViewerUtil.isUrl(getBaseUrl())) {

				// Counted as a request before the local copy is tried, so requests include
				// temp-copy hits.
				image.fontRequests++;
				if (useCache
						&& PropertyAccess.getBooleanProperty(
								ViewerSettings.cacheFontFiles, sFileName)) {

					resource = openCachedResource(resourceName, listener, owner,
							loader);

					if (resource != null)
						return resource;
				}

				DocumentSource x = null;

				String resourceUrl = null;

				// useCache picks &sresource=, the same parameter buildResourceUrl uses with true
				// for fontfile references in the collect pass.
				if (useCache) {

					resourceUrl = getBaseUrl() + "&sresource=" + resourceName;
				} else {

					resourceUrl = getBaseUrl() + "&resource=" + resourceName;
				}

				try {

					if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
						log.log("retrieving font resource: " + resourceUrl);

					x = loader
							.load(
									18,
									new URL(resourceUrl), false, true,
									"resources",
									"noconmsg",
									loader.getRequestSettings(), false,
									owner, null, null);

					if (x != null) {

						// Downloads add transfer statistics and merge a cache entry into the page
						// response; hits from the loader cache only count as cached.
						if (loader.isFromCache() == false) {

							image.fontsDownloaded++;
							image.transferTime += loader.getTransferTime();
							image.bytesReceived += loader.getBytesReceived();
							image.bytesSent += loader.getBytesSent();

							if (response != null)
								response.accumulate(loader.createEntry(
										resourceUrl, sFileName));
						} else {
							// increment local access count (ignoring
							// RAM/DISC retrieval split!)
							image.fontsCached++;
						}

						String sPreprocessed = tempFileName(resourceName, sFileName);
						// With font file caching on, the download is exported to the temp copy,
						// the loader's cached entry is released and the reader reads the temp
						// file, which openCachedResource then finds next time.
						if (useCache
								&& PropertyAccess.getBooleanProperty(
										ViewerSettings.cacheFontFiles, sFileName) && sPreprocessed != null) {

							x.exportTo(sPreprocessed, sFileName, true);
							
							loader.releaseCached(new URL(
									resourceUrl), sFileName);
							resource = StreamFactory.getInstance()
									.open(sPreprocessed, false, false, 0, sFileName);

						} else {
							resource = StreamFactory.getInstance().openDatasource(
									x, false, false, 0, sFileName);
						}
					}

				} catch (Exception e) {
					// Failures are printed and give null, which the writing pass turns into an
					// "Unable to obtain resource" exception.
					e.printStackTrace();
				}

			} else {
				if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
					log
							.log("Can't construct partial PDF documents from local disc");

				resource = null;
			}

			return resource;
		}

		@Override
		public final String buildImageUrl(String resourceName) {
			if (ViewerUtil.isUrl(getBaseUrl())) {
				return getBaseUrl() + "&resource=" + resourceName;
			} else {
				return null;
			}
		}

		@Override
		public final BinaryReader openImageResource(String resourceName,
				StatusListener2 listener, Object owner, DataSourceLoader loader) {

			BinaryReader resource = null;

			// Unlike fonts, images have no local temp copy and are counted as requests only when
			// the load returned a source.
			if (!(owner instanceof Document2))
				return null;

			DocumentSource x = null;

			String sFileName = ((Document2) owner).getParentId();

			if (ViewerUtil.isUrl(getBaseUrl())) {

				String resourceUrl = null;

				resourceUrl = getBaseUrl() + "&resource=" + resourceName;

				try {

					if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
						log.log("retrieving image resource: " + resourceUrl);

					x = loader
							.load(
									18,
									new URL(resourceUrl), false, true,
									"resources",
									"noconmsg",
									loader.getRequestSettings(), false,
									owner, null, null);

					if (x != null) {

						image.imageRequests++;

						if (loader.isFromCache() == false) {

							image.imagesDownloaded++;
							image.transferTime += loader.getTransferTime();
							image.bytesReceived += loader.getBytesReceived();
							image.bytesSent += loader.getBytesSent();

							if (response != null)
								response.accumulate(loader.createEntry(
										resourceUrl, sFileName));
						} else {
							image.imagesCached++;
						}

						resource = StreamFactory.getInstance().openDatasource(x,
								false, false, 0, sFileName);
					}

				} catch (MalformedURLException e) {
					jiLogManager.handleException(sFileName, e);
				} catch (Exception e) {
					jiLogManager.handleException(sFileName, e);
				}

			} else {
				if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
					log
							.log("Can't construct partial PDF documents from local disc");

				resource = null;
			}

			return resource;
		}

		@Override
		public final String getBaseUrl() {
			return baseUrl;
		}
	}
}
