/*
 * Works out a server address from document properties, viewer settings and the codebase, checks it
 * on a daemon thread, and reports which server functions and document operations, mainly redaction
 * and saving, are available. The constructor starts the check only when some address source
 * exists. run then builds serverUrl, sets the retry budget and work directory, and makes the first
 * call to loadServerFunctions; the first serviced response fixes the version and service flags.
 * Capability getters go through isServerUsable, which keeps retrying the function load while it is
 * pending, and several of them cache their answer in Boolean fields that only loadDocProps resets.
 * render answers the redaction, save and version questions locally and asks the server for the
 * rest.
 */
package app.document;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.List;

import ui.awt.ThreadUtil;
import ui.awt.Worker;
import app.conversation.Renderer2;
import ji.logging.jiLogManagerProxy;
import ji.logging.jiLogger;
import ji.net.multipart.Headers;
import ji.net.multipart.MultipartCommandRequest;
import ji.net.multipart.MultipartParams;
import ji.net.multipart.MultipartPart;
import ji.net.multipart.MultipartUrlRequest;
import ji.parser.xml.tag.jiMessageNode;
import ji.parser.xml.tag.jiValidationValueNode;
import ji.res.Messages;
import ji.res.VersionUtil;
import app.util.AnnotationRegistry;
import app.util.AppEnvironment;
import app.util.ArrayUtils;
import app.util.GuiUtils;
import app.util.LabelledData;
import app.util.MultiValueMap;
import app.util.NameValuePair;
import app.util.QueryParams;
import app.util.ViewerUtil;
import valritor.io.CacheManager;
import valritor.logging.jiLogManager;

/**
 * Queries the ViewONE Platform server for the functions and document properties it offers.
 */
public class ServerEnvironment implements Renderer2, Runnable {
    /**
     * Remaining function-load attempts; loadServerFunctions uses one per attempt and sends nothing
     * at 0, which is its value when no address was found or the check setting is off.
     */
    private int retries;
    /**
     * Set true by run before the first load, and set false only once a valid server has listed its
     * functions.
     */
    private boolean pendingLoad;
    private final String parentId;
    private Document2 document;
    /**
     * Document properties from the last getdocprops reply; null until loadDocProps succeeds, and
     * the version and container checks treat null as no permission.
     */
    private AnnotationRegistry responseProps;
    private File workDir;
    private HashSet cache;
    private jiLogger logger;
    private String serverUrl;
    /**
     * firstResponse stays true until a serviced response arrives; after that readServerInfo no
     * longer changes serverValid or the service flags.
     */
    private boolean firstResponse,
            serverValid;
    private HashSet serverFunctions;
    /**
     * Cached answers in which null means not yet computed; each is filled on its first query and
     * cleared only by loadDocProps.
     */
    private Boolean redactable,
            redactToFileOk,
            standaloneRedactOk,
            repositoryRedactOk,
            batchRedactOk;
    private boolean controlService,
            viewOnePlatform,
            shutdown;
    /** The background server check started by the constructor, or null. */
    private Worker serverCheck;

    /**
     * Compared with the X-Server-Version header by VersionUtil.isSupported to decide serverValid.
     */
    private static int[] requiredVersion = {4, 0, 4};

    public ServerEnvironment(Document2 doc)
    {
        document = doc;
        parentId = doc.getParentId();

        logger = new jiLogManagerProxy(parentId);

        pendingLoad = false;
        serverFunctions = new HashSet();
        responseProps = null;
        serverValid = false;
        cache = null;

        redactable = null;
        redactToFileOk = null;
        standaloneRedactOk = null;
        repositoryRedactOk = null;
        batchRedactOk = null;
        controlService = false;
        viewOnePlatform = false;
        firstResponse = true;
        shutdown = false;

        AppEnvironment appEnv = AppEnvironment.getInstance( parentId );

        String lookupUrl = document.getStringProperty(ViewerSettings.annotationBurnURL);
        String serviceUrl = document.getStringProperty(ViewerSettings.viewOneServer);
        URL codebaseUrl = appEnv.getBaseUrl();
        boolean codebaseAvailable = !ViewerUtil.isEmpty( ViewerSettings.getSetting( parentId, ViewerSettings.codebaseContext ) );


        // With no service address, no lookup address and no codebase URL there is nothing to
        // contact. No check thread starts, serverCheck stays null and retries stays 0, so
        // isServerUsable reports false.
        if ((ViewerUtil.isEmpty(serviceUrl)) &&
                (ViewerUtil.isEmpty(lookupUrl)) &&
                (codebaseUrl == null))
        {
            retries = 0;
            serverUrl = null;

            if ( jiLogManager.isTrace( 42 ) )
                jiLogManager.logText( parentId, "No server address found - please configure viewOneServer parameter to path configured for ViewONE Platform servlet." );
            return;
        }
        else if ( ( ViewerUtil.isEmpty(serviceUrl) ) &&
                  ( ViewerUtil.isEmpty(lookupUrl) ) &&
                  ( codebaseUrl != null ) && !codebaseAvailable )
        {
            // A codebase URL exists but codebaseContext is empty, so the codebase is not used
            // either and the same no-server state is kept.
            retries = 0;
            serverUrl = null;

            if ( jiLogManager.isTrace( 42 ) )
                jiLogManager.logText( parentId, "No server address found - please configure viewOneServer parameter to path configured for ViewONE Platform servlet, or use parameter codebaseContext to use the viewer codebase as source for building Platform address location. ");

            return;
        }

        // Only here is the background check started; run fills serverUrl on that thread.
        checkServer();
    }

    @Override
    public void run()
    {
        // Holding the monitor for the whole setup keeps loadServerFunctions and the lock in
        // isActive waiting on other threads until the URL and the first load are done.
        synchronized ( this )
        {
            AppEnvironment appEnv = AppEnvironment.getInstance( parentId );
            URL codebaseUrl = appEnv.getBaseUrl();

            String platformUrl = null;
            try {
                String serviceUrl = document.getStringProperty(ViewerSettings.viewOneServer);
                String lookupUrl = ViewerSettings.getSetting( parentId, ViewerSettings.annotationBurnURL );

                if ( jiLogManager.isTrace( 42 ) ) {
                    jiLogManager.logText( parentId, "ServerEnvironment: codebaseURL=" + codebaseUrl );
                    jiLogManager.logText( parentId, "ServerEnvironment: viewoneServer=" + serviceUrl );
                    jiLogManager.logText( parentId, "ServerEnvironment: burnURL=" + lookupUrl );
                }

                // These constants record which source supplied platformUrl: the service address,
                // the lookup address with its query removed, or the codebase.
                final int KEEP = 0;
                final int SERVICE = 1;
                final int FILTER = 2;
                int renderUrlType = -1;

                // A service address takes precedence over the lookup address, which takes
                // precedence over the codebase. With none of them, the exception below is caught
                // at the end of run, which leaves serverUrl null.
                if (( serviceUrl == null ) && ( lookupUrl == null )) {
                    if ( codebaseUrl == null ) {
                        throw new IllegalStateException( "No server address found. " );
                    }
                    platformUrl = codebaseUrl.toExternalForm();
                    renderUrlType = FILTER;
                }
                else if ( ( serviceUrl == null ) && ( lookupUrl != null ) ) {
                    platformUrl = QueryParams.stripQuery( lookupUrl );
                    renderUrlType = KEEP;
                }
                else if ( serviceUrl != null ) {
                    platformUrl = serviceUrl;
                    renderUrlType = SERVICE;
                }

                String[] viewoneServerParams = ViewerSettings.getStringArraySetting( parentId, ViewerSettings.viewoneServerParam );
                // Only a service address gets parameters added. Each name listed in
                // viewoneServerParam is set from the lookup address's query. If no names are
                // listed, the lookup address is passed to buildUrlWithParams under the name
                // originalURL.
                if ( renderUrlType == SERVICE ) {

                    if ( (viewoneServerParams == null) || (viewoneServerParams.length == 0) ) {
                        if ( lookupUrl != null ) {
                            platformUrl = GuiUtils.buildUrlWithParams( platformUrl, lookupUrl, platformUrl, "originalURL", null );
                        }
                    }
                    else {
                        if ( jiLogManager.isTrace( 42 ) )
                            jiLogManager.logText( parentId, "ServerEnvironment: viewOneServerParam=" + ArrayUtils.arrayToString( viewoneServerParams ) );

                        String value = null;
                        for ( String name : viewoneServerParams ) {
                            value = QueryParams.getQueryParam( lookupUrl, name );
                            platformUrl = QueryParams.setQueryParam( platformUrl, name, value );
                        }
                    }
                }

                serverUrl = platformUrl;
                // This is zero unless viewOneServerCheck is on, and with zero the load below sends
                // no request.
                retries = readRetries();

                CacheManager cm = CacheManager.getInstance( parentId );
                workDir = new File( cm.getPath() );

                // Must be true before loadServerFunctions runs, since that method does nothing
                // otherwise.
                pendingLoad = true;

                if ( jiLogManager.isTrace( 42 ) )
                    jiLogManager.logText( parentId, "ServerEnvironment: platformURL=" + platformUrl );

                loadServerFunctions();

                // Derived URLs are stored only when the first serviced reply came from a supported
                // version with the viewOnePlatform flag set; otherwise the configured burn URL is
                // stored unchanged.
                if ( viewOnePlatform && serverValid ) {

                    String redactUrl = platformUrl;

                    // Standalone is tested first because isRedacting is also true whenever
                    // standalone redaction is; both branches replace op and set burn=true. Unless
                    // loadDocProps has already filled responseProps, isRedactableType reports true
                    // here, and the Boolean answers cached now last until loadDocProps clears
                    // them.
                    if ( isStandaloneRedaction() ) {
                        redactUrl = QueryParams.replaceQueryParam( platformUrl, "op", "standalone_redaction" );
                        redactUrl = QueryParams.replaceQueryParam( redactUrl, "burn", "true" );
                        document.setStringProperty(ViewerSettings.burnLookupList, redactUrl);
                    }
                    else if ( isRedacting() ) {
                        redactUrl = QueryParams.replaceQueryParam( platformUrl, "op", "redaction" );
                        redactUrl = QueryParams.replaceQueryParam( redactUrl, "burn", "true" );
                        document.setStringProperty(ViewerSettings.burnLookupList, redactUrl);
                    }
                    else {
                        document.setStringProperty(ViewerSettings.burnLookupList, lookupUrl);
                    }

                    if ( jiLogManager.isTrace( 42 ) )
                        jiLogManager.logText( parentId, "ServerEnvironment: redactionURL=" + redactUrl );


                    String servletUrl;

                    switch ( renderUrlType ) {
                        case SERVICE:
                        case FILTER:
                            servletUrl = platformUrl;
                            break;
                        case KEEP:
                        default:
                            servletUrl = QueryParams.stripQuery( platformUrl );
                    }

                    // The streamer URL is the platform URL with op=streamer and element=1 set, and
                    // it is stored as the document's streamerURL.
                    String streamerUrl = QueryParams.setQueryParam( platformUrl, "op", "streamer" );
                    streamerUrl = QueryParams.setQueryParam( streamerUrl, "element", "1" );


                    document.setStringProperty(ViewerSettings.streamerURL, streamerUrl);
                    if ( jiLogManager.isTrace( 42 ) )
                        jiLogManager.logText( parentId, "ServerEnvironment: streamerURL=" + streamerUrl );

                }
                else {
                    document.setStringProperty(ViewerSettings.burnLookupList, ViewerSettings.getSetting( parentId, ViewerSettings.annotationBurnURL ));
                }
            } catch ( Exception lfe ) {
                jiLogManager.handleException( parentId, lfe );

                if ( jiLogManager.isTrace( 42 ) )
                    jiLogManager.logText( parentId, "ServerEnvironment:  invalid address for ViewONE Platform: " + platformUrl );

                serverUrl = null;
            }
        }
    }

    private void checkServer() {
        // The thread runs this object's run method, and the stored handle lets isActive wait for
        // it.
        serverCheck = ThreadUtil.createDaemonThread("ViewonePlatform Check", this, true );
    }

    /**
     * While a load is pending and retries remain, each call makes another attempt and may block on
     * this object's lock during the request; after that it only reads flags. Usable means a
     * supported version plus either the controlService flag or the viewOnePlatform flag.
     */
    public boolean isServerUsable() {
        if (pendingLoad) {
            loadServerFunctions();
        }

        return ( serverValid && ( controlService || viewOnePlatform ) );
    }

    public boolean hasDocProps() {
        return ( isServerUsable() && serverFunctions.contains( "getdocprops" ) );
    }

    /**
     * Cached on the first call, including a false answer given before the server was usable, until
     * loadDocProps resets it.
     */
    public boolean isBatchRedact() {
        if (batchRedactOk == null) {
            batchRedactOk = ( isServerUsable() && serverFunctions.contains( "batchredact" ) );
        }
        return batchRedactOk;
    }


    /**
     * Each of the three checks caches its own answer, so after the first call this reads only
     * stored Booleans.
     */
    public boolean isRedacting() {
        return (isRedactToFile() ||
                isStandaloneRedaction() ||
                isRedactToRepository());
    }

    /**
     * Makes a load attempt if one is pending and retries remain, then reports the viewOnePlatform
     * flag without the version check.
     */
    public boolean checkViewOnePlatform() {
        loadServerFunctions();
        return viewOnePlatform;
    }

    /**
     * Either function name is enough; for example, a server that lists only redaction qualifies.
     */
    public boolean isRedactToFile() {
        if (redactToFileOk == null) {
            redactToFileOk = ( isServerUsable() &&
                               ( serverFunctions.contains( "redacttofile" ) ||
                                 serverFunctions.contains( "redaction" ) ) &&
                               isRedactableType() );
        }
        return redactToFileOk;
    }

    /**
     * Also requires the RedactionPolling option to be set on the document.
     */
    public boolean isStandaloneRedaction() {
        if (standaloneRedactOk == null) {
            standaloneRedactOk = ( isServerUsable() &&
                                   ( serverFunctions.contains( "redacttofilepolling" ) ||
                                     serverFunctions.contains( "standalone_redaction" ) ) &&
                                   isRedactableType() &&
                                   document.isOptionSet(ViewerSettings.RedactionPolling ));
        }
        return standaloneRedactOk;
    }

    /**
     * Needs document properties showing that the current version is editable or that the document
     * can be added to a container, so this is false before loadDocProps succeeds.
     */
    public boolean isRedactToRepository() {
        if (repositoryRedactOk == null) {
            repositoryRedactOk = ( isServerUsable() &&
                                   serverFunctions.contains( "redacttorepository" ) &&
                                   isRedactableType() &&
                                   ( isVersionable() || canAddToContainer() ) );
        }
        return repositoryRedactOk;
    }

    /**
     * Only index 0 for redactabletype yields false, and index 1 yields true. Any other index, or
     * missing properties, leaves redactable null; null also counts as true and is checked again on
     * the next call.
     */
    public boolean isRedactableType() {
        if ( (redactable == null) && hasDocProps() && (responseProps != null) ) {
            String value = "redactabletype";
            switch ( responseProps.getAnnotationIndex( value ) ) {
                case 0:
                    redactable = false;
                    break;
                case 1:
                    redactable = true;
                    break;
            }
        }

        return ((redactable != null) && redactable) || (redactable == null);
    }

    /**
     * Does nothing unless the server lists getdocprops. Before sending, it drops the previous
     * properties and all five cached answers, so a failed request leaves responseProps null and
     * every capability is recomputed.
     */
    public void loadDocProps( Object resId ) {
        if ( hasDocProps() ) {
            if ( responseProps != null ) {
                responseProps.clear();
                responseProps = null;
            }

            redactable = null;
            redactToFileOk = null;
            standaloneRedactOk = null;
            batchRedactOk = null;
            repositoryRedactOk = null;

            MultipartParams parser = null;
            MultipartUrlRequest request = null;
            try {
                MultipartCommandRequest cmd = newSession();
                request = newPost( cmd, "getdocprops" );
                // A null resId fails at toString; the catch below logs it, and the finally block
                // still disposes the request.
                request.writeField( "docId", resId.toString() );

                if ( checkResponse( "getdocprops", request, cmd ) )
                {
                    parser = cmd.getFieldReader();
                    if ( parser != null ) {
                        responseProps = parser.getTransactions();
                        // message and errormessage are removed from the properties in both
                        // branches and logged only when tracing, so describeProps never shows
                        // them.
                        if ( responseProps.containsKey( "message" ) ) {
                            if ( jiLogManager.isTrace( 42 ) )
                                logProperty( "getdocprops", responseProps.removeAnnotation( "message" ) );
                            else
                                responseProps.removeAnnotation( "message" );
                        }
                        if ( responseProps.containsKey( "errormessage" ) ) {
                            if ( jiLogManager.isTrace( 42 ) )
                                logProperty( "getdocprops", responseProps.removeAnnotation( "errormessage" ) );
                            else
                                responseProps.removeAnnotation( "errormessage" );
                        }
                    }
                }

                if ( jiLogManager.isTrace( 42 ) && ( responseProps != null ) )
                    jiLogManager.logText( parentId, responseProps.describeAnnotations( "ServerEnvironment: document properties =  " ));
            } catch ( IOException io ) {
                jiLogManager.handleException( parentId, io );
            }
            catch ( Exception ex ) {
                jiLogManager.handleException(parentId, ex);
            }
            finally {
                if ( request != null )
                    request.dispose();
            }
        }
    }

    /**
     * Lists one line per property that has a translation code, as label=value, with redactabletype
     * shown as one of three messages for 0, 1 or any other value. Returns an empty string when no
     * properties are loaded.
     */
    public String describeProps() {

        StringBuffer desc = new StringBuffer();

        if ( responseProps != null ) {
            for ( LabelledData ld : (List<LabelledData>) responseProps.getAllAnnotations() ) {
                if ( ld.hasTranslationCode() ) {
                    desc.append( propLabel( ld ) ).append( "=" );
                    if ( "redactabletype".equals( ld.getDataName() ) ) {
                        switch ( ld.getDataItemAsInt() ) {
                            case 0:
                                desc.append( Messages.getString( 1454, parentId ) );
                                break;
                            case 1:
                                desc.append( Messages.getString( 1453, parentId ) );
                                break;
                            default:
                                desc.append( Messages.getString( 1775, parentId ) );
                                break;
                        }
                    }
                    else {
                        desc.append( propValue( ld ) );
                    }


                    desc.append( "\n" );
                }

            }
        }

        return desc.toString();
    }

    @Override
    public MultiValueMap render(NameValuePair[] params, String operation  ) {

        // options known locally are answered first, the rest is requested from the server

        MultiValueMap data = new MultiValueMap();
        MultipartParams parser = null;
        MultipartUrlRequest request = null;
        int cachedRequests = 0;
        boolean hasValue = false;
        // hasValue starts true and turns false after the first add, so only the first option of
        // each question gets default=true. When file and repository redaction are both allowed,
        // only file is the default. A question counts in cachedRequests even when it gets no
        // options.
        for ( int i=0; i < params.length; i++ ) {
            if ( "redactionDest".equals( params[i].getName() ) ) {
                // determine what options are available
                cachedRequests++;

                jiValidationValueNode item = null;
                hasValue = true;
                if ( isRedactToFile() ) {
                    item = newNode( hasValue );
                    item.setIntAttribute( "i18n", 1745 );
                    item.setValue( "file" );
                    data.put( params[i].getName(), item );
                    hasValue = false;
                }

                if ( isRedactToRepository() ) {
                    item = newNode( hasValue );
                    item.setIntAttribute( "i18n", 1481 );
                    item.setValue( "repository" );
                    data.put( params[i].getName(), item );
                    hasValue = false;
                }

            }
            else if ( "saveType".equals( params[i].getName() ) ) {
                // determine what options are available
                cachedRequests++;

                jiValidationValueNode item = null;
                hasValue = true;
                if ( canAddToContainer() ) {
                    item = newNode( hasValue );
                    item.setIntAttribute( "i18n", 1741 );
                    item.setValue( "newDoc" );
                    data.put( params[i].getName(), item );
                    hasValue = false;
                }

                if ( isVersionable() ) {
                    item = newNode( hasValue );
                    item.setIntAttribute( "i18n", 1742 );
                    item.setValue( "versionDoc" );
                    data.put( params[i].getName(), item );
                    hasValue = false;
                }

                // replaceDoc is added last and does not reset hasValue; it is the default only
                // when neither earlier option was added.
                if ( canDelete() ) {
                    item = newNode( hasValue );
                    item.setIntAttribute( "i18n", 1743 );
                    item.setValue( "replaceDoc" );
                    data.put( params[i].getName(), item );
                }

            }
            else if ( "versionIncrement".equals( params[i].getName() ) && ( isVersionable() || canAddToContainer() ) ) {
                // determine versionIncrement options are available
                cachedRequests++;

                // versionIncrement is answered here only if the document is versionable or can be
                // added to a container; otherwise it goes to the server request below.
                jiValidationValueNode item = null;
                hasValue = true;
                if ( canMajor() || canAddToContainer() ) {
                    item = newNode( hasValue );
                    item.setIntAttribute( "i18n", 1732 );
                    item.setValue( "major" );
                    data.put( params[i].getName(), item );
                    hasValue = false;
                }

                if ( canMinor() || canAddToContainer() ) {
                    item = newNode( hasValue );
                    item.setIntAttribute( "i18n", 1733 );
                    item.setValue( "minor" );
                    data.put( params[i].getName(), item );
                }

            }
        }


        // The server is asked only when some names were not answered above; an empty params array
        // sends nothing and returns an empty map.
        if ( cachedRequests < params.length ) {
            try {

                MultipartCommandRequest cmd = newSession();
                request = newPost( cmd, "getconversationdata" );
                // Starting at index cachedRequests assumes the locally answered names come first
                // in params; for example, [saveType, x] sends only x.
                for ( int i=cachedRequests; i < params.length; i++ ) {
                    request.writeField( "questionId", params[i].getName() );
                    request.writeField( params[i].getName(), params[i].getValue() );
                }

                if ( checkResponse( "getconversationdata", request, cmd ) )
                {
                    // Only the first served response sets the version and service flags.
                    readServerInfo( cmd, true );

                    if ( serverValid ) {
                        parser = cmd.getFieldReader();
                        if ( parser != null ) {
                            MultipartPart[] part = null;
                            // Replies are read for every name, including the locally answered
                            // ones, and are added to the same map.
                            for ( int i=0; i < params.length; i++ ) {
                                part = parser.getFormItems( params[i].getName() );
                                if ( part != null ) {
                                    for ( int j=0; j < part.length; j++ ) {
                                        Headers headers = part[j].getHeaders();
                                        // Parts without a name parameter in Content-Disposition
                                        // are logged and skipped.
                                        if ( !headers.hasValue( "Content-Disposition", "name" ) ) {
                                            logger.log( "Invalid content part recieved: " + part[j] );
                                            continue;
                                        }

                                        jiValidationValueNode item = new jiValidationValueNode();

                                        // The label comes from the first of X-Trans-Code,
                                        // X-Data-Label and X-Trans-Key that is present, and the
                                        // option value is the part's name.
                                        if ( headers.contains( "X-Trans-Code" ) ) {
                                            item.setAttribute( "i18n", headers.getValue( "X-Trans-Code" ) );
                                        }
                                        else if ( headers.contains( "X-Data-Label" ) ) {
                                            item.setLabel( headers.getValue( "X-Data-Label" ) );
                                        }
                                        else if ( headers.contains( "X-Trans-Key" ) ) {
                                            item.setTranslationKey( headers.getValue( "X-Trans-Key" ) );
                                        }

                                        item.setValue( part[j].getName() );
                                        data.put( params[i].getName(), item );

                                    }
                                }
                            }
                        }

                        if ( jiLogManager.isTrace( 42 ) )
                            jiLogManager.logText( parentId, describeData( data, "ServerEnvironment: data provided = " ) );

                    }

                }
                else {
                    // An unserviced response can still set the flags, but only while no serviced
                    // response has been seen.
                    readServerInfo( cmd, false );
                }
            }
            catch ( Exception ex ) {
                jiLogManager.handleException(parentId, ex);
            }
            finally {
                if ( request != null )
                    request.dispose();
            }
        }

        return data;
    }

    private String describeData( MultiValueMap map, String desc ) {
        StringBuffer buff = new StringBuffer( desc );

        // Each non-null value goes on its own tab-indented line after the heading text.
        for ( Object key : map.keySet() ) {
            jiValidationValueNode result = (jiValidationValueNode) map.get( key );
            if ( result != null ) {
                buff.append( "\n\t" ).append( result );
            }
        }

        return buff.toString();
    }


    private int readRetries() {
        int maxRetry=0;

        // With the check setting off, no load is ever attempted, so the server never counts as
        // usable.
        if ( ViewerSettings.isBooleanSetting( parentId, ViewerSettings.viewOneServerCheck) ) {
            maxRetry = ViewerSettings.getIntSetting( parentId, ViewerSettings.viewOneServerCheckRetry );
        }

        return maxRetry;
    }

    private boolean isVersionable() {
        boolean check = false;
        if ( hasDocProps() && (responseProps != null) ) {
            // The document must be the current version and writable, and neither reserved nor
            // locked; without loaded properties the result is false.
            check = (responseProps.isAnnotationFlagSet( "currentversion" ) &&
                     responseProps.isAnnotationFlagSet( "writable" ) &&
                     !responseProps.isAnnotationFlagSet( "reserved" ) &&
                     !responseProps.isAnnotationFlagSet( "locked" ));
        }
        return check;
    }

    private boolean canDelete() {
        // Replacing needs the versioning conditions plus the candeletedoc flag.
        return ( (responseProps != null) &&
                 isVersionable() &&
                 responseProps.isAnnotationFlagSet( "candeletedoc" ));
    }

    private boolean canAddToContainer() {
        return ( (responseProps != null) &&
                 responseProps.isAnnotationFlagSet( "canaddtocontainer" ) );
    }

    private boolean canMinor() {
        return ( (responseProps != null) &&
                 responseProps.isAnnotationFlagSet( "canminor" ) );
    }

    private boolean canMajor() {
        return ( (responseProps != null) &&
                 responseProps.isAnnotationFlagSet( "canmajor" ) );
    }

    private jiValidationValueNode newNode( boolean checked ) {
        jiValidationValueNode item = new jiValidationValueNode();
        // Only a true argument adds default=true; otherwise no default attribute is set.
        if ( checked ) {
            item.setBooleanAttribute( "default", true );
        }

        return item;
    }


    private synchronized void loadServerFunctions() {

        // if function query fails, then retry
        if ( pendingLoad && (retries > 0) ) {

            if ( jiLogManager.isTrace( 42 ) )
                jiLogManager.logText( parentId, "ServerEnvironment:  Loading..." );

            MultipartParams parser = null;
            MultipartUrlRequest request = null;
            try {
                MultipartCommandRequest cmd = newSession();
                request = newPost( cmd, "getserverfuncs");
                if ( checkResponse( "getserverfuncs", request, cmd ) ) {

                    readServerInfo( cmd, true );

                    if ( serverValid ) {
                        parser = cmd.getFieldReader();
                        if ( parser != null ) {
                            String[] funcs = parser.getParameterValues( "serverfuncsavailable" );
                            for ( int i=0; i < funcs.length; i++ ) {
                                serverFunctions.add( funcs[i] );
                            }
                        }

                        pendingLoad = false;
                        if ( jiLogManager.isTrace( 42 ) ) {
                            logFunctions( "ServerEnvironment:  functions available = ", serverFunctions );
                        }
                    }
                }
                else {
                    readServerInfo( cmd, false );
                }
            } catch ( IOException io ) {
                jiLogManager.handleException( parentId, io );
            }
            catch ( Exception ex ) {
                jiLogManager.handleException(parentId, ex);
            }
            finally {
                if ( request != null )
                    request.dispose();

                retries--;
            }
        }
    }


    /**
     *  Creates a request to the server for the given operation.
     */
    private MultipartUrlRequest newPost( MultipartCommandRequest cmd, String operation ) throws IOException {
        // serverUrl goes through resolveUrl for every request.
        URL url = new URL( resolveUrl( serverUrl ) );
        if ( jiLogManager.isTrace( 42 ) )
            jiLogManager.logText( parentId, "ServerEnvironment:  serverURL=" + url );
        MultipartUrlRequest request = new MultipartUrlRequest( parentId, url, workDir, logger, cmd );
        request.setFinished( jiLogManager.isTrace( 19 ) );
        request.putHeader( "Accept", "multipart/form-data" );
        // The operation name written here is the one checkResponse expects back in X-Op-Serviced.
        request.writeOperation( "serverenv", operation );
        request.setTransCode( 5000 );

        return request;
    }

    /**
     *  Creates the command that receives the server's response.
     */
    private MultipartCommandRequest newSession() {
        // The command collects the reply headers and fields that checkResponse, readServerInfo and
        // the callers read after execute.
        MultipartCommandRequest cmd = new MultipartCommandRequest( parentId, workDir, logger );
        cmd.setFinished( jiLogManager.isTrace( 19 ) );

        return cmd;
    }

    private void readServerInfo(  MultipartCommandRequest cmd, boolean authentic ) {
        if ( firstResponse ) {
            // A response to a request the server did not serve sets these fields only until the
            // first served (authentic) response, which no later response changes.
            serverValid = VersionUtil.isSupported(
                    parentId,
                    requiredVersion,
                    cmd.getHeader( "X-Server-Version" ), false );

            // Only the exact string true sets these flags; a missing header leaves them false.
            controlService = "true".equals( cmd.getHeader( "X-Daeja-Control" ) );
            viewOnePlatform = "true".equals( cmd.getHeader( "X-Daeja-ViewOnePlatform" ) );

            if ( jiLogManager.isTrace( 42 ) )
                jiLogManager.logText( parentId, "ServerEnvironment:  valid=" + authentic +
                                    "; controlService=" + controlService +
                                    "; ViewONE Platform=" + viewOnePlatform );
            // If the first serviced reply reports an unsupported version, serverValid stays false
            // for every later reply, including those from the remaining retries.
            firstResponse = !authentic;
        }
    }

    private boolean checkResponse( String operation, MultipartUrlRequest request, MultipartCommandRequest cmd ) throws MalformedURLException, Exception {
        // True only when X-Op-Serviced exactly matches the operation sent. A getserverfuncs
        // request answered with no header, or with another name, gives false, and an exception
        // from execute is logged and also gives false.
        boolean isValid = false;

        jiMessageNode response = null;

        try {
            response = request.execute();

            String requestAccepted = cmd.getHeader("X-Op-Serviced");

            isValid = operation.equals( requestAccepted );
            if ( !isValid && jiLogManager.isTrace( 42 ) ) {
                if ( response != null ) {
                    jiLogManager.logTraceText( parentId, response.getMessageWithParentId( parentId ) );
                }
                jiLogManager.logText( parentId, "ServerEnvironment:  the server did not respond correctly for the requested service:  " +
                                        operation + ".  Responded with " +  requestAccepted );
            }
        }
        catch ( Exception ex) {
            if ( jiLogManager.isTrace( 42 ) )
                jiLogManager.logText( parentId, "ServerEnvironment not available:  " + operation );
            jiLogManager.handleException(parentId, ex);
        }

        return isValid;
    }


    private void logFunctions( String message, HashSet functions ) {
        jiLogManager.logText( parentId, message + functions );
    }

    private void logProperty( String title, LabelledData property ) {
        StringBuffer buff = new StringBuffer();
        // Builds label; title=value, using propLabel for the label and the raw data item as the
        // value.
        buff.append( propLabel( property ) );
        buff.append( "; " ).append( title );
        buff.append( "=" ).append( property.getDataItem() );
        jiLogManager.logText( parentId, buff.toString() );
    }

    private String propLabel( LabelledData property ) {
        // Uses the translation code's message if there is one, else the label text; if that result
        // is null, the data name is used.
        String label = null;
        if ( property.hasTranslationCode() ) {
            label = Messages.getString(property.getTranslationCode(), parentId);
        }
        else {
            label = property.getLabelText();
        }
        if ( label == null )
            label = property.getDataName();

        return label;
    }

    private String propValue( LabelledData property ) {
        String value = null;
        // A translation index of -1 shows the raw data item; any other index is looked up as a
        // message.
        if ( property.getTranslationIndex() == -1 ) {
            value = property.getDataItem();
        }
        else {
            value = Messages.getString(property.getTranslationIndex(), parentId);
        }
        return value;
    }

    public boolean isActive() {
        // Waits for the server check, also when its thread has not taken the lock yet.
        try {
            // serverCheck is null when the constructor found no address, so nothing is waited for.
            // An interrupt ends the wait early and restores the interrupt flag, and the method
            // still returns.
            if ( serverCheck != null )
                serverCheck.join();
        } catch ( InterruptedException ie ) {
            Thread.currentThread().interrupt();
        }
        synchronized ( this ) {
            return !shutdown;
        }
    }

    public String resolveUrl( String url )
    {
        AppEnvironment env = AppEnvironment.getInstance( parentId );
        // Without an application environment the url is returned unchanged; otherwise it is passed
        // through GuiUtils.buildUrl with the environment's properties.
        if ( env == null ) {
            return url;
        }
        return GuiUtils.buildUrl( parentId, url, env.getProperties() );
    }
}
