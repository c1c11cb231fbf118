package app.filter;

import java.io.OutputStream;

import app.annotate.AnnotationContext;
import app.annotate.AnnotationList;
import app.document.ImageRef;
import app.document.ViewerConfig.Option;
import app.filter.search.SearchListener;
import app.filter.search.SearchNode;
import app.image.ImageCanvas;
import app.image.ImageResult;
import app.io.BinaryReader;
import app.net.DataSourceLoader;

import ji.document.datasource.DocumentSource;
import ji.logging.jiLogger;
import ji.res.Messages;
import ji.v1event.StatusListener2;

import valritor.logging.jiLogManager;

/**
  * A class encapsulating an AnnotationHost.
  */
public class FilterWrapper implements FilterContext, jiLogger
{
    /** the wrapped filter */
    private AnnotationHost delegate = null;
    
    /** the filter name */
    private String name = null;

    /** the filter title */
    private String title = null;

    /** the filter label */
    private String label = null;

    /** the filter category */
    private String category = null;

    /** the log source, for logging */
    protected String logSource = null;
    
    /** indicates if we're enabled */
    private boolean enabled = false;

    /** the prefix to use when logging */
    private String logPrefix = null;

    /**
      * Creates a new FilterWrapper.
      *
      * @param  logSource         The log source, for logging.
      * @param  name              The filter name.
      * @param  title             The filter title, or null.
      * @param  label             The filter label.
      * @param  category          The filter category.
      * @param  host              The AnnotationHost implementation.
      * @param  enabled           The enabled state.
      */
    public FilterWrapper(String logSource, String name, String title,
                         String label, String category, AnnotationHost host,
                         boolean enabled)
    {
        // Apart from id, label, enabled state, availability and logging, every method forwards
        // unchanged to delegate. The fields are assigned before the host gets the label source and
        // logger below, because both read them: FilterLabels reads title, name and label, and log
        // reads logSource and logPrefix.
        this.name = name;
        this.title = title;
        this.delegate = host;
        this.label = label;
        this.category = category;
        this.logSource = logSource;
        this.enabled = enabled;

        // When no title is given, log lines are prefixed with the name instead.
        if (title != null)
            logPrefix = title;
        else
            logPrefix = name;

        // FilterLabels is an inner class, so it reads this wrapper's fields when called rather
        // than copies taken now. logSource becomes its filterName, which is passed to every
        // Messages lookup.
        host.setListener(new FilterLabels(logSource));
        // The host logs through this wrapper, so its messages carry logPrefix and go to logSource.
        host.setLogger(this);
    }
    
    /**
      * Gets the name of the filter.
      *
      * @return    The name.
      */
    @Override
    public String getFormatName()
    {
        return name;
    }
    
    /**
      * Gets the filter label.
      *
      * @return    The label.
      */
    @Override
    public String getRevisionName(String ext)
    {
        // ext is ignored, and the label given at construction is always returned.
        return label;
    }
    
    /**
      * Loads an image into an ImageResult object.
      *
      * @param    request           A FilterRequest object.
      * @param    raw               The raw flag.
      *
      * @return   A loaded ImageResult object.
      *
      * @exception    Exception     The Exception description.
      */
    @Override
    public ImageResult decode(FilterRequest request, boolean raw) throws Exception
    {   
        // A null result is passed through. A non-null one has label, name and category overwritten
        // with this wrapper's values, replacing anything the delegate set.
        ImageResult result = delegate.decode(request, raw);
        
        if (result != null)
        {
            result.label = label;
            result.name = name;
            result.category = category;
        }
        
        return result;
    }
    
    /**
      * Releases an ImageResult object.
      *
      * @param    result            The ImageResult object to release.
      */
    @Override
    public void releaseImage(ImageResult result)
    {
        delegate.releaseImage(result);
    }
    
    /**
      * Determines if this filter supports the given format.
      *
      * @param    formatCode       The format code to check for support.
      *
      * @return   'true' if the format is supported, 'false' otherwise.
      */
    @Override
    public boolean hasOption(String formatCode)
    {
        return delegate.hasOption(formatCode);
    }
    
    /**
      * Determine if this filter prefers multiple passes or load.
      *
      * @return   'true' if multipass preferred. 'false' otherwise.
      */
    @Override
    public boolean isMultiPage()
    {
        return delegate.isMultiPage();
    }
    
    /**
      * Sets up the filter.
      *
      * @param    result            The ImageResult object to attach.
      * @param    formatCode        The format code of the document.
      */
    @Override
    public void setOutputFormat(ImageResult result, String formatCode)
    {
        delegate.setOutputFormat(result, formatCode);
    }
    
    /**
      * Gets the configuration.
      *
      * @return   A FilterCapabilities implementation.
      */
    @Override
    public FilterCapabilities getCapabilities()
    {
        return delegate.getCapabilities();
    }
    
    /**
      * Updates the image post-load.
      *
      * @param    result           The loaded image result.
      * @param    ctx              The context object.
      */
    @Override
    public void attachDecoder(ImageResult result, FilterContext2 ctx)
    {
        delegate.attachDecoder(result, ctx);
    }
    
    /**
      * Applies the filter.
      *
      * @param    original          The original ImageCanvas.
      * @param    request           The request state.
      * @param    quick             'true' if this is a quick load.
      *
      * @return   The resulting ImageCanvas.
      *
      * @exception    Exception     The Exception description.
      */
    @Override
    public ImageCanvas postProcess(ImageCanvas original, FilterRequest request,
                                                                    boolean quick) throws Exception
    {
        return delegate.postProcess(original, request, quick);
    }
    
    /**
      * Searches this node for a given term.
      *
      * @param    parent    The parent node.
      * @param    ctx       The filter context.
      * @param    listener  The search listener.
      * @param    image     The loaded ImageResult object.
      * @param    target    The target term to search for.
      * @param    seq       The sequence number.
      */
    @Override
    public void search(SearchNode parent, FilterContext2 ctx, SearchListener listener,
                                        ImageResult image, String target, int seq)
                                        throws Exception
    {
        delegate.search(parent, ctx, listener, image, target, seq);
    }

    /**
      * Performs an annotation.
      *
      * @param    in                   The BinaryReader that represents the document.
      * @param    output               An AnnotationList object to be used as output.
      * @param    image                The ImageResult object.
      * @param    notify               The StatusListener.
      * @param    ctx                  The AnnotationContext object.
      * @param    kvp                  The request identifier.
      * @param    filepos              The pointer to the data.
      * @param    quick                'true' if this is a quick load.
      * @param    offset               The offset.
      *
      * @return   The filled AnnotationList object.
      *
      * @exception    Exception        When an error occurs.
      */
    @Override
    public AnnotationList readAnnotations(BinaryReader in, AnnotationList output,
                                   ImageResult image, StatusListener2 notify,
                                   AnnotationContext ctx, String kvp,
                                   int filepos, boolean quick, int offset) throws Exception
    {
        return delegate.readAnnotations(in, output, image, notify, ctx,
                                                kvp, filepos, quick, offset);
    }
    
    /**
      * Gets the image items contained in a document.
      *
      * @return                 The list of image items.
      *
      * @exception    Exception   The Exception description.
      */
    @Override
    public ImageRef[] getItems() throws Exception
    {
        return delegate.getItems();
    }
    
    /**
      * Gets any alternate content.
      *
      * @return An array of ImageRef objects.
      * @exception    Exception   The Exception description.
      */
    @Override
    public ImageRef[] getAlternates() throws Exception
    {
        return delegate.getAlternates();
    }
    
    /**
      * Creates a palette.
      *
      * @param    in             The source document.
      * @param    image          The loaded ImageResult object (with header data).
      * @param    logSource      The log source (for error messages).
      *
      * @return   An integer array.
      *
      * @exception    Exception  The exception description.
      */
    @Override
    public int[] readDimensions(BinaryReader in, ImageResult image,
                                        String logSource) throws Exception
    {
        return delegate.readDimensions(in, image, logSource);
    }
    
    /**
      * Gets the priority of this filter.
      *
      * @return   The priority.
      */
    @Override
    public int getPageCount()
    {
        return delegate.getPageCount();
    }
    
    /**
      * Sets the priority for this filter.
      *
      * @param    priority        The filter priority.
      */
    @Override
    public void setPageCount(int priority)
    {
        delegate.setPageCount(priority);
    }
    
    /**
      * Determines if the filter can be cancelled.
      *
      * @return   'true' if the filter can be cancelled, 'false'
      *           otherwise.
      */
    @Override
    public boolean isCancelled()
    {
        return delegate.isCancelled();
    }
    
    /**
      * Enables or disables cancelling.
      *
      * @param   enabled     'true' to enable, 'false' to disable.
      */
    @Override
    public void setCancelled(boolean enabled)
    {
        delegate.setCancelled(enabled);
    }

    /**
      * Gets the descriptive text.
      *
      * @return   The descriptive text.
      */
    @Override
    public String getDescription()
    {
        return delegate.getDescription();
    }
    
    /**
      * Determines if the given filter can process the given image.
      *
      * @param    image        The loaded ImageResult object.
      * @param    logSource           The log source to log to.
      *
      * @return   'true' if supported, 'false' otherwise.
      */
    @Override
    public boolean canProcess(ImageResult image, String logSource)
    {
        return delegate.canProcess(image, logSource);
    }
    
    /**
      * Determines if we are ready to handle a request.
      *
      * @return   'true' if we can process, 'false' if we cannot.
      */
    @Override
    public boolean isReady()
    {
        return delegate.isReady();
    }
    
    /**
      * Determines if we are in batch mode.
      *
      * @return   'true' if we are, 'false' if we're not.
      */
    @Override
    public boolean canConvert()
    {
        return delegate.canConvert();
    }
    
    /**
      * Gets the filter key.
      *
      * @return   The string representation of the filter key.
      */
    @Override
    public String getRevision()
    {
        return delegate.getRevision();
    }
    
    /**
      * Gets the plugin title, if any.
      *
      * @return   The title text.
      */
    @Override
    public String getVersion()
    {
        return delegate.getVersion();
    }
        
    /**
      * Determines if the handler is running.
      *
      * @return   'true' if running, 'false' otherwise.
      */
    @Override
    public boolean isComplete()
    {
        return delegate.isComplete();
    }
    
    /**
      * Determines if the handler accepts a given format.
      *
      * @param    ext              The extension to check.
      *
      * @return   'true' if accepted, 'false' otherwise.
      */
    @Override
    public boolean hasRevision(String ext)
    {
        return delegate.hasRevision(ext);
    }
    
    /**
      * Determines if we support a given format.
      *
      * @param    format           The format to test.
      *
      * @return   'true' if we can handle the format, 'false' if we cannot.
      */
    @Override
    public boolean isRevisionLoaded(String format)
    {
        return delegate.isRevisionLoaded(format);
    }
    
    /**
      * Gets the result code for a format.
      *
      * @param   in              The BinaryReader to read from, if needed.
      * @param   ext             The extension, if known.
      * @param   progpath        The program path, if known.
      * @param   ctx             The FilterContext2 object.
      * @param   streaming       'true' if we are streaming.
      * @param   kvp             The key value pair, if known.
      * @param   url             The source URL.
      * @param   notify          The StatusListener.
      * @param   quick           'true' if a quick load.
      *
      * @return  The result code.
      */
    @Override
    public int openDocument(BinaryReader in, String ext, String progpath,
                             FilterContext2 ctx, boolean streaming,
                             String kvp, DocumentSource url,
                             StatusListener2 notify, boolean quick)
    {
        return delegate.openDocument(in, ext, progpath, ctx, streaming,
                                                kvp, url, notify, quick);
    }

    /**
      * Determines if we are enabled for a given feature. The enabled flag
      * given at construction is returned for every feature.
      *
      * @param    feature     The feature to check the enabled state of.
      */
    @Override
    public boolean selectRevision(String feature)
    {
        // feature is ignored, so every feature gets the same answer.
        return enabled;   
    }
    
    /**
      * Gets the streamability of the filter.
      *
      * @return    'true' if streamable, 'false' otherwise.
      */
    @Override
    public boolean isStreamable()
    {
        return delegate.isStreamable();
    }
    
    /**
      * Sets the locale.
      *
      * @param     locale      The new locale.
      */
    @Override
    public void setMode(String locale)
    {
        delegate.setMode(locale);  
    }
    
    /**
      * Writes an ImageRef object to an output stream.
      *
      * @param     image       The ImageRef object.
      *
      * @param     stream      The OutputStream to write to.
      * @param     loader      The DataSourceLoader to use.
      *
      * @exception     Exception       Thrown if an error occurs.
      */
    @Override
    public void writeDocument(ImageRef image, OutputStream stream, DataSourceLoader loader) throws Exception
    {
        delegate.writeDocument(image, stream, loader);
    }
    
    
    /**
      * Determines the availability of the filter.
      *
      * @return   Always 'true'.
      */
    @Override
    public boolean isLoaded()
    {
        // The delegate is not consulted, so this is true even when isReady is false.
        return true;
    }
    
    /**
      * Determines if the handler should be run in interactive loading mode.
      *
      * @return   'true' if interactive, 'false' otherwise.
      */
    @Override
    public boolean supportsSearch()
    {
        return delegate.supportsSearch();
    }
    
    /**
      * Determines if this filter requires a preview (thumbnail).
      *
      * @return   'true' if a thumbnail is needed, 'false' otherwise.
      */
    @Override
    public boolean supportsTextSelection()
    {
        return delegate.supportsTextSelection();
    }
    
    /**
      * Determines if this filter has a thumbnail.
      *
      * @return   'true' if a thumbnail is present, 'false' otherwise.
      */
    @Override
    public boolean hasText()
    {
        return delegate.hasText();
    }
    
    /**
      * Copies metadata from an ImageResult object to another ImageResult.
      *
      * @param     from            The loaded ImageResult.
      * @param     to              The ImageResult to update.
      */
    @Override
    public void mergeResults(ImageResult from, ImageResult to)
    {
        delegate.mergeResults(from, to);   
    }
    
    /**
      * Gets the stage the filter is in.
      *
      * @return   The stage.
      */
    @Override
    public int getRevisionCount()
    {
        return delegate.getRevisionCount();   
    }
    
    /**
      * Indicates if this object is valid in the indicated viewer.
      *
      * @param    key       The key of the viewer to check.
      *
      * @return   'true' if the filter is applicable to the context, 'false'
      *           otherwise.
      */
    @Override
    public boolean removeRevision(String key)
    {
        return delegate.removeRevision(key);   
    }
    
    /**
      * Indicates if this object is 'dirty' (that is, has changed).
      *
      * @return   'true' if we have unsaved changes, 'false' otherwise.
      */
    @Override
    public boolean isEncrypted()
    {
        return delegate.isEncrypted();   
    }
    
    /**
      * Gets the name for the step.
      *
      * @param    item   The item within a document.
      *
      * @return   The name.
      */
    @Override
    public String getCharacterName(int item)
    {
        return delegate.getCharacterName(item);   
    }
    
    /**
      * Writes to the log channel.
      *
      * @param     s       The String to write.
      */
    @Override
    public void log(String s)
    {
        // Each line is written as "prefix: text", with the title as prefix or, without one, the
        // name.
        jiLogManager.logText(logSource, logPrefix + ": " + s);
    }
    
    /**
      * Writes to the log channel.
      *
      * @param     text       The String to write.
      */
    @Override
    public void log(String text, Throwable t)
    {
        // A null text is skipped, but the throwable is still handed to handleException.
        if (text != null) log(text);
        jiLogManager.handleException(logSource, t);
    }
    
    /**
      * Gets the parameters (if any).
      *
      * @return    The array of options.
      */
    @Override
    public Option[] getOptions()
    {
       return delegate.getOptions();
    }
    
    /**
      * Gets the labels for the filter.
      */
    class FilterLabels implements LabelSource
    {
        /** the name of the filter */
        private String filterName = null;
        
        /**
          * Creates a new FilterLabels object.
          */
        public FilterLabels(String filterName)
        {
            this.filterName = filterName;
        }
        
        /**
          * Gets the label for the specified code.
          *
          * @param   code            The code to get the label for.
          *
          * @return                  The label, or null for an unknown code.
          */
        @Override
        public String getLabel(int code)
        {
            // The display text is the title, or the name when there is no title.
            String text = null;
           
            if (title != null) text = title;
            
            if (text == null) text = name;
            
            // plugin is looked up for every code, including 4, 5 and unknown codes, which don't
            // use it.
            String plugin = Messages.getMessage(1793, filterName, new Object[]{text});
            
            switch (code)
            {
                case 0:
                    return plugin;
                // Codes 1 to 3 wrap plugin in a different message each.
                case 1:
                    return Messages.getMessage(1789, filterName, new Object[]{plugin});
                case 2:
                    return Messages.getMessage(1788, filterName, new Object[]{plugin});
                case 3:
                    return Messages.getMessage(1790, filterName, new Object[]{plugin});
                // Codes 4 and 5 use label instead of title or name, then nest that result inside
                // message 1789, the same one code 1 uses.
                case 4:
                {
                    String status = Messages.getMessage(1791, filterName, new Object[]{label});
                                                                
                    return Messages.getMessage(1789, filterName, new Object[]{status});
                }
                case 5:
                {
                    String status = Messages.getMessage(1792, filterName, new Object[]{label});
                                                                
                    return Messages.getMessage(1789, filterName, new Object[]{status});
                }
            }
            
            // Codes outside 0 to 5 return null.
            return null;
        }
        
        /**
          * Gets the name for this filter.
          *
          * @return                  The name.
          */
        @Override
        public String getName()
        {
            // This returns the wrapper's name, not filterName, which holds the log source.
            return name;
        }
    }
}
