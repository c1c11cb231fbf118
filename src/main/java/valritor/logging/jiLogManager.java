/*
 * Keeps a process-wide logging and tracing state made of a registry of named log writers, one
 * on/off flag per trace option, and the times of the first and previous log messages. Messages go
 * to the writer registered under the log name, or to System.out with a header of thread, timestamp
 * and elapsed times when no writer is registered. Trace flags are filled from a parameter provider
 * by initTrace and changed with setTrace. Each isTrace check first tests a summary flag that is
 * true while at least one option may be on. The server-init option is read only through
 * isServerInitTracing, which has its own default.
 */
package valritor.logging;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All members are static, so every caller in the process shares one set of writers, trace flags
 * and log timers.
 */
public class jiLogManager {
    private static LoggingDateFormat dateFormat = null;

    public static final int TRACE_FOCUS = 0;
	public static final int TRACE_QUICK = 1;
	public static final int TRACE_SHUTDOWN_DIALOG = 2;
	public static final int TRACE_BURN = 3;
	public static final int TRACE_APPLET_LIFECYCLE = 4;
	public static final int TRACE_EXCEPTION = 5;
	public static final int TRACE_ANNOTATION_MANAGEMENT = 6;
	public static final int TRACE_PERFORMANCE = 7;
	public static final int TRACE_SCROLLBAR = 8;
	public static final int TRACE_EXTENDED_CACHE = 9;
	public static final int TRACE_LOAD = 10;
	public static final int TRACE = 11;
	public static final int TRACE_ANNOT = 12;
	public static final int TRACE_PDF_COMMANDS = 13;
	public static final int TRACE_HTML = 14;
	public static final int TRACE_SEARCH = 15;
	public static final int TRACE_SEARCH_RESULTS = 16;
	public static final int TRACE_FILTER_PDF_FILETEST = 17;
	public static final int TRACE_DECOMP = 18;
	public static final int TRACE_SOURCE = 19;
	public static final int TRACE_DISABLEDDIALOGS = 20;
	public static final int TRACE_CACHE = 21;
	public static final int TRACE_FILE = 22;
	public static final int TRACE_RENDER = 23;
	public static final int TRACE_NET = 24;
	public static final int TRACE_PREFETCH = 25;
	public static final int TRACE_PAINT = 26;
	public static final int TRACE_IMAGE_ADJUSTMENT = 27;
	public static final int TRACE_FN_SECURITY = 28;
	public static final int TRACE_DIR = 29;
	public static final int TRACE_FILTER = 30;
	public static final int TRACE_JAVASCRIPT = 31;
	public static final int TRACE_KEYS = 32;
	public static final int TRACE_SYNCHRONIZED = 33;
	public static final int TRACE_PRO = 34;
	public static final int TRACE_PRINT = 35;
	public static final int TRACE_STREAMER = 36;
	public static final int TRACE_REP = 37;
	public static final int TRACE_CLOSE = 38;
	public static final int TRACE_TIME = 39;
	public static final int TRACE_OFFICE = 40;
	public static final int TRACE_NATIVE = 41;
	public static final int TRACE_SERVER_RESPONSE = 42;
	public static final int TRACE_SERVER_EVENTS = 43;
	public static final int TRACE_PA_DEBUG = 44; // "printAcceleratorDebug"
	public static final int TRACE_ACTION = 45;
	public static final int TRACE_ZIPHEADERS = 46;
	public static final int TRACE_CLASSLOADER = 47;
	public static final int TRACE_CLASSLOADER_EX = 48;
	public static final int TRACE_PLATFORM = 49;
	public static final int TRACE_SERVER = 50; // "traceServer"
	public static final int TRACE_SERVER_INIT = 51;
	public static final int TRACE_DEBUG = 52;
	/**
	 * TRACE_COUNTER is the highest valid trace index and has the same value as TRACE_DEBUG, so
	 * every loop up to and including TRACE_COUNTER also covers TRACE_DEBUG.
	 */
	public static final int TRACE_COUNTER = 52;

    
    /**
     * One flag per index from 0 to TRACE_COUNTER inclusive, which gives 53 entries; enableTrace
     * and disableTrace change it, and clearAllTrace resets it.
     */
    public static final boolean TRACE_SETTINGS[] = new boolean[TRACE_COUNTER+1];
	
	public static boolean blockTrace = false;
	public static boolean booShowTraceFinalize = false;
	public static boolean showAppletMethods = false;
	public static boolean showClose = false;
	public static boolean showAppletSynchronize = false;
	public static final boolean showStart = false;
	public static boolean monitorWaitLoops = false;
    
    /**
     * Lets checkTrace answer false at once. enableTrace sets it, and disableTrace clears it again
     * only after a scan finds no flag left on.
     */
    private static boolean anyTraceSet = false;
    /**
     * Becomes true as soon as TRACE_SERVER_INIT is enabled or disabled through setTrace. Until
     * then isServerInitTracing returns serverInitDefault and ignores the array.
     */
    private static boolean serverInitExplicit = false;
    private static boolean serverInitDefault = true;
	
	/**
	 * A value of 0 or less means no message has been timed yet, so the next formatMessage call
	 * starts both timers at that moment.
	 */
	private static long lastLogMillis = 0;
	private static long firstLogMillis = 0;
	
	public static boolean logToFile = false;
	
    public static final int PRIORITY_NONE = -1; // do not emit a string
    public static final int PRIORITY_LOW = 0;
    public static final int PRIORITY_MEDIUM = 1;
    public static final int PRIORITY_HIGH = 2;
    public static final int PRIORITY_CRITICAL = 3;
	
    /**
     * Keys are log names. A ConcurrentHashMap lets getLogger read without the lock that the
     * synchronized setLogWriter and removeLogWriter take.
     */
    private final static Map <String, jiLogWriter> logWriters = new ConcurrentHashMap<String, jiLogWriter>();
    
    private static Map <String, jiLogWriter> getLogWriters() {
        return logWriters;
    }
	
	/**
	 * A null type is ignored. A null writer removes the entry for that type, so this method both
	 * registers and unregisters.
	 */
	public synchronized static void setLogWriter(String type, jiLogWriter writer){
		if(type != null)
			if(writer != null)
				getLogWriters().put(type, writer);
			else
				getLogWriters().remove(type);
	}

	/**
	 * Returns true only if a writer was registered under the name and has now been removed; a null
	 * name gives false.
	 */
	public synchronized static boolean removeLogWriter(String name) {
		boolean ret = false;
		if(name != null)
			return getLogWriters().remove(name) != null;
		else
			return ret;
	}
	
	public static jiLogWriter getLogger(String name){
		if(name == null)
			return null;
		return getLogWriters().get(name);
	}
	
	/**
	 * Used to indicate log message severities
	 * 
	 * @param priority log priority
	 * @param addColon if "true", adds a trailing " : " to a non-empty result
	 */
	public static String getPriorityString(final int priority, final boolean addColon) {
		// PRIORITY_NONE and any other unknown value give an empty string, and the colon is then
		// left off, so the message carries no priority text.
		String s;
		switch (priority) {
		case PRIORITY_LOW:
			s = "LOW";
			break;
		case PRIORITY_MEDIUM:
			s = "MEDIUM";
			break;
		case PRIORITY_HIGH:
			s = "HIGH";
			break;
		case PRIORITY_CRITICAL:
			s = "CRITICAL";
			break;
		default:
			s = "";
		}
		if (addColon && (s.length() > 0))
			s += " : ";
		return s;
	}

    /**
     * Re-sets System.err and System.out.
     */
    public static void resetRedirectToConsole() {
    	System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true));
    	System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true));
    }

	/**
	 * Writes a log message to the registered log writer or, if there is none, to System.out.
	 * <p>
	 * The full log message takes the following form:
	 * <pre> logName> thread timestamp (timeT/timeL): [priority] message</pre>
	 * <i>timeT</i> = Millis since the first logged message<br>
	 * <i>timeL</i> = Millis since the previous logged message
	 * 
	 * @param logName Name of the appender from which this method is called.
	 * @param message log message
	 * @param priority The log priority. Use <code>PRIORITY_LOW</code>,
	 * <code>PRIORITY_MEDIUM</code>, <code>PRIORITY_HIGH</code> or <code>PRIORITY_CRITICAL</code>. Use
	 * <code>PRIORITY_NONE</code> to hide priority information in the message.
	 */
	public static final void logText(String logName, String message, int priority) {
	    // The log name picks both the writer and the label. If no writer is registered under the
	    // name, the formatted line goes to System.out.
	    jiLogWriter logger = getLogger(logName);
		if(logger == null){
			printLines(formatMessage(logName, message, priority));
		}else{
			// A writer that reports createFormattedMessage() as true gets only "logName> message"
			// without thread, time or priority; any other writer gets the full formatted line.
			if(logger.createFormattedMessage()){
				logger.logText(logName + "> " + message);
			}else
				logger.logText(formatMessage(logName, message, priority));
		}
	}

	private static void printLines(String... message) {
		if(message == null)
			return;
		
		// A single string is printed with println. Several strings are printed one after another
		// with no separator and then end the line.
		if(message.length == 1){
			System.out.println(message[0]);
		}else{
			for (String string : message) {
				System.out.print(string);
			}
			System.out.println();
		}
	}

	public static final void logAnnotText(String logName, String message) {
		if(isTrace(TRACE_ANNOT))
			logText(logName, message);
	}

	public static final void logJavascriptText(String logName, String message) {
		if(isTrace(TRACE_JAVASCRIPT))
			logText(logName, message);
	}

	public static final void logFilterText(String logName, String message) {
		if(isTrace(TRACE_FILTER))
			logText(logName, message);
	}

	/**
	 * Simple log message without a stack trace.
	 */
	public static final void logText(String logName, String message) {
		logText(logName, message, PRIORITY_NONE);
	}

	/**
	 * Logs a timing message without priority information.
	 */
	public static final void logTime(String logName, String message) {
		logText(logName, message, PRIORITY_NONE);
	}

	/** Utility method to switch easily between logWriters and System out/err
	 * @param logName name of the log writer
	 * @param t the throwable whose stack trace is logged
	 */
	public static final void logTraceStackTrace(String logName, Throwable t){
	    jiLogWriter logger = getLogger(logName);
		// Uses the same writer lookup as logText. If none is registered under the name, the stack
		// trace goes to System.err through printStackTrace.
		if(logger == null){
			printTrace(t);
		}else{
			logger.logStackTrace(t);
		}
	}
	
	private static void printTrace(Throwable t) {
		t.printStackTrace();
	}

	/**
	 * Used to present the trace messages and exceptions
	 */
    public static final void logTraceText(String logName, String message) {
        if(isTrace(TRACE))
        	logText(logName, message);
    }

    /**
     * Used to present the trace messages and exceptions
     */
    public static final void logTraceText(String logName, String message, final int priority) {
        if(isTrace(TRACE))
        	logText(logName, message, priority);
    }

	/**
	 * Reset the timer for the logger
	 */
    public static final void resetLogTimes(String logName) {
        // Resetting the timers to 0 makes the next formatMessage call treat its message as the
        // first one, so both elapsed times start again at 000000000.
        lastLogMillis = 0;
        firstLogMillis = 0;
        // The notice is written only when TRACE_NET or TRACE is on, and it also restarts the
        // timers because it passes through formatMessage.
        if(isTrace(TRACE_NET) || isTrace(TRACE)){
            logText(logName, "Start of applet session: Log times cleared.");
        }
    }
	
	/**
	 * Format display string for messages with thread, timestamp, timings and priority.
	 */
	private static final String formatMessage(String logName, String message, final int priority) {

		final long now = System.currentTimeMillis();
		// On the first call, or after resetLogTimes, both timers take the current time, so the
		// message shows 000000000/000000000.
		if (lastLogMillis <= 0) {
			lastLogMillis = now;
			firstLogMillis = now;
		}

		// Prefixing nine zeros and keeping the last nine characters pads the elapsed millis to
		// nine digits. For example, 1234 becomes "000001234". A value above nine digits keeps only
		// its last nine, so 1234567890 shows as "234567890".
		String firstTime = "000000000" + (now - firstLogMillis);
		String lastTime = "000000000" + (now - lastLogMillis);
        // Set only after both differences are computed, so the second figure measures the gap
        // since the previous formatted message.
        lastLogMillis = now;

        final String priorityString = getPriorityString(priority, true);
        // Example: "net> main 3 Mar 2020, 14:05:09, UTC (000001234/000000010): HIGH : text", where
        // the priority part is missing for PRIORITY_NONE.
        return logName + "> " + Thread.currentThread().getName() + " " + getTimestamp() + " ("
            + firstTime.substring(firstTime.length() - 9, firstTime.length()) + "/"
            + lastTime.substring(lastTime.length() - 9, lastTime.length()) + "): " + priorityString + message;
	}
    
    public static final void setTrace(int trace, boolean value){
    	if (value)
    		enableTrace(trace);
    	else
    		disableTrace(trace);
	}
    
    private static void enableTrace(int trace){
		// Indices above TRACE_COUNTER are ignored without an error. Enabling any option turns on
		// the anyTraceSet summary.
		if(TRACE_SETTINGS != null && trace <= TRACE_COUNTER){
			TRACE_SETTINGS[trace] = true;
			anyTraceSet = true;
			// Touching TRACE_SERVER_INIT, on or off, marks it as explicit, so isServerInitTracing
			// stops using its default from then on.
			if(trace == TRACE_SERVER_INIT)
				serverInitExplicit = true;
		}
	}

	private static void disableTrace(int trace){ 
		if(TRACE_SETTINGS == null){
			anyTraceSet = false;
			return;
		}
		if(trace <= TRACE_COUNTER){
			TRACE_SETTINGS[trace] = false;
			if(trace == TRACE_SERVER_INIT)
				serverInitExplicit = true;
		}
		
		// The summary flag is cleared only after a full scan finds no option still on, so isTrace
		// keeps its early false exit once every option is off.
		if(anyTraceSet){
			boolean foundEnabled = false;
			for (int i=0; i<=TRACE_COUNTER; i++) {
				if(TRACE_SETTINGS[i]){
					foundEnabled = true;
					break;
				}
			}
			if(!foundEnabled)
				anyTraceSet = false;
		}
	}

	/**
	 * Centralised trace check.  If no trace is set jiLogManager looks no further.
	 * <br>
	 * This is not to be used with <code>TRACE_SERVER_INIT</code>; use <code>isServerInitTracing()</code> instead.
	 * 
	 * @param tracePara Option to check if traced
	 * @return True if the option is traced (set to "true"), 
	 * false if not traced (set to "false" or not set)
	 */
	public static final boolean isTrace(int tracePara){
		return checkTrace(tracePara, false);
	}
	
	private static final boolean checkTrace(int tracePara, boolean internal){
		// The summary flag is tested first, so while no option is on, even TRACE_SERVER_INIT with
		// internal false returns false instead of throwing.
		if(!anyTraceSet){
			return false;
		}else if(tracePara == TRACE_SERVER_INIT && !internal){
			throw new RuntimeException("Invalid Trace Parameter: Use isServerInitTracing()");
		}else if(TRACE_SETTINGS == null){
			anyTraceSet = false;
			return false;
		}else if(tracePara <= TRACE_COUNTER){
			return TRACE_SETTINGS[tracePara];
		}else{
			return false;
		}
	}
	
	/**
	 * Re-creates the trace settings that are currently set in a generic way and returns 
	 * them as a formatted string
	 */
	public static final String getTraceValues(){
		// Calls checkTrace with internal set to true so that TRACE_SERVER_INIT can be listed
		// without the exception. Each option that is on adds one line, for example "traceNet =
		// true; \n", and the result is empty when nothing is on.
		StringBuffer result = new StringBuffer();
		if(TRACE_SETTINGS != null){
			for (int i = 0; i < TRACE_SETTINGS.length; i++) {
				if(checkTrace(i, true))
					result.append(getTraceName(i)).append(" = true; \n");
			}
		}
		return result.toString();
	}
	
	/**
	 * Marks eight options as common, and each of them also has a name in getTraceName.
	 */
	public static final boolean isCommonTraceOption(final int val) {
		switch(val){ 
		case TRACE_BURN:
		case TRACE:
		case TRACE_ANNOT:
		case TRACE_JAVASCRIPT:
		case TRACE_STREAMER:
		case TRACE_EXCEPTION:
		case TRACE_NET:
		case TRACE_FILTER:
			return true;
		default:
			return false;
		}
	}
	
	public static final String traceFriendlyName(final int val) {
		return getTraceName(val);
	}
	
	private static final String getTraceName(int val){
		// These names are the parameter keys that initTraceParameters looks up and the labels that
		// getTraceValues prints. Every index from 0 to TRACE_COUNTER has a name here, and other
		// values return null.
		switch(val){ 
		case TRACE_BURN:
			return "traceBurn";
		case TRACE:
			return "trace";
		case TRACE_ANNOT:
			return "traceAnnotation";
		case TRACE_JAVASCRIPT:
			return "traceJavascript";
		case TRACE_STREAMER:
			return "traceStreamer";
		case TRACE_EXCEPTION:
			return "traceException";
		case TRACE_NET:
			return "traceNet";
		case TRACE_FILTER:
			return "traceFilter";
		case TRACE_PRINT:
			return "tracePrint";
		case TRACE_SYNCHRONIZED:
			return "traceSynchronized";
		case TRACE_KEYS:
			return "traceKeys";
		case TRACE_TIME:
			return "traceTime";
		case TRACE_APPLET_LIFECYCLE:
			return "traceAppletLifeCycle";
		case TRACE_SHUTDOWN_DIALOG:
			return "traceShutdownDialog";
		case TRACE_FOCUS:
			return "traceFocus";
		case TRACE_ANNOTATION_MANAGEMENT:
			return "traceAnnotationManagement";
		case TRACE_SCROLLBAR:
			return "traceScrollbar";
		case TRACE_PERFORMANCE:
			return "tracePerformance";
		case TRACE_QUICK:
			return "traceQuick";
		case TRACE_EXTENDED_CACHE:
			return "traceExtendedCache";
		case TRACE_LOAD:
			return "traceLoad";
		case TRACE_PDF_COMMANDS:
			return "tracePDFCommands";
		case TRACE_HTML:
			return "traceHTML";
		case TRACE_SEARCH:
			return "traceSearch";
		case TRACE_SEARCH_RESULTS:
			return "traceSearchResults";
		case TRACE_FILTER_PDF_FILETEST:
			return "traceFilterPDFFileTest";
		case TRACE_DECOMP:
			return "traceDecomp";
		case TRACE_SOURCE:
			return "traceSource";
		case TRACE_DISABLEDDIALOGS:
			return "traceDisabledDialogs";
		case TRACE_CACHE:
			return "traceCache";
		case TRACE_FILE:
			return "traceFile";
		case TRACE_RENDER:
			return "traceRender";
		case TRACE_PREFETCH:
			return "tracePrefetch";
		case TRACE_PAINT:
			return "tracePaint";
		case TRACE_IMAGE_ADJUSTMENT:
			return "traceImageAdjustment";
		case TRACE_FN_SECURITY:
			return "traceFNSecurity";
		case TRACE_DIR:
			return "traceDir";
		case TRACE_PRO:
			return "tracePro";
		case TRACE_REP:
			return "traceRep";
		case TRACE_CLOSE:
			return "traceClose";
		case TRACE_OFFICE:
            return "traceOffice";
		case TRACE_NATIVE:
            return "traceNative";
		case TRACE_SERVER_RESPONSE:
			return "traceServerResponse";
		case TRACE_SERVER_EVENTS:
			return "traceServerEvents";
		case TRACE_PA_DEBUG:
			return "printAcceleratorDebug";
		case TRACE_ACTION:
			return "traceAction";
		case TRACE_DEBUG:
			return "traceDebug";
        case TRACE_ZIPHEADERS:
            return "traceZipheaders";
        case TRACE_CLASSLOADER:
            return "traceClassloader";
        case TRACE_CLASSLOADER_EX:
            return "traceClassloaderEx";
        case TRACE_PLATFORM:
            return "tracePlatform";
        case TRACE_SERVER_INIT:
            return "traceServerInit";
        case TRACE_SERVER:
            return "traceServer";
		default:
			return null;
		}
	}
	
	/**
	 * Method to identify those traces that relate to the server and platform
	 */
	public static boolean isServerTrace(int trace) {
		// The switch has no default, so every value except these three falls through to false.
		switch(trace){ 
			case TRACE_SERVER_INIT:
			case TRACE_SERVER:
			case TRACE_PLATFORM:
				return true;
		}
		return false;
	}

	private static final String getTimestamp(){ 
		// The formatter is created on the first timestamp request and then reused. Until that
		// happens, logTraceValues reports it as "Not set".
		if(dateFormat == null){
			dateFormat = LoggingDateFormatFactory.get("d MMM yyyy, kk:mm:ss, z");
		}
		return dateFormat.format(new Date());
	}


	public static final void handleException(final String logName, Throwable t) {
		// Stack traces are logged only while TRACE, TRACE_EXCEPTION or TRACE_APPLET_LIFECYCLE is
		// on, and a null throwable is skipped.
		if (isStackTrace()) {
			if(t != null){
				logTraceStackTrace(logName, t);
			}
		}
	}

	public static final void logTraceOptions(String logName){
		logTraceValues(logName, null);
	}
	
	private static final void logTraceValues(final String logName, jiLoggingLogger logger) {
		// Does nothing when there is neither a log name nor a logger. If both are given,
		// logToLogger sends every line to the logger.
		if(logName != null || logger != null){
			final String vals = getTraceValues(); 
			if(vals == null || vals.length() == 0){
				logToLogger("Trace Values: NONE", logName, logger);
			}else{
				logToLogger("Trace Values:", logName, logger);
				// Splits the output of getTraceValues into one indented line per enabled option,
				// for example "    traceNet = true; ".
				final StringTokenizer st = new StringTokenizer(vals, "\n");
				while(st.hasMoreTokens()){
					String token = st.nextToken();
					logToLogger("    " + token, logName, logger);
				}
			}
			logToLogger("Using logging dateformat: " + 
					(dateFormat != null?dateFormat.getClass().getName():"Not set"), logName, logger);
		}
	}
    
	public static final boolean isStackTrace() {
		return isTrace(jiLogManager.TRACE) || isTrace(jiLogManager.TRACE_EXCEPTION) || isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE);
	}


	public static void initTrace(String logName, jiTraceParameterProvider provider){
		initTraceParameters(logName, provider, null);
	}

	public static void initTrace(jiTraceParameterProvider provider, jiLoggingLogger logger){
		initTraceParameters(null, provider, logger);
	}
	
	private static void initTraceParameters(final String logName, final jiTraceParameterProvider param, final jiLoggingLogger logger) {
		// Reads every option under its name from getTraceName. The two calls below then also
		// accept the keys "annotationTrace" and "traceRepository" for TRACE_ANNOT and TRACE_REP.
		for (int i = 0; i <= TRACE_COUNTER; i++) {
			loadTraceParameter(i, getTraceName(i), param);
		}
		loadTraceParameter(TRACE_ANNOT, "annotationTrace", param);
		loadTraceParameter(TRACE_REP, "traceRepository", param);
		// The settings are logged only when at least one option ended up on.
		if(anyTraceSet){
			logTraceValues(logName, logger);
		}
	}

	private static final void logToLogger(String message, final String logName, final jiLoggingLogger logger) { 
		// A non-null logger takes precedence. If there is no logger and no log name, the message
		// is dropped.
		if (logger == null) {
			if(logName != null)
				logText(logName, message);
		} else {
			logger.log(message);
		}
	}

	private static final void loadTraceParameter(int code, String paramName, jiTraceParameterProvider param) {
		try {
			// A missing or empty value leaves the flag unchanged. An option that is already on is
			// also left alone, so a later key or alias can turn an option on but never off once it
			// is set.
			String val = param.getParameterWithDefault(paramName, null);
			if((val != null && !val.isEmpty()) && !checkTrace(code, true))
				setTrace(code, parseBooleanParameter(val, false));
		} catch (Exception e) {
			logTraceStackTrace("", e);
		}
	}
	
	private static final boolean parseBooleanParameter(String val, boolean def) {
		if (val == null) 
			return def;
		
		if (val.equals("")) 
			return def;

		// Case-insensitive, so "TRUE" and "True" also give true.
		if (val.toLowerCase().equals("true")) 
			return true;
		else if (val.toLowerCase().equals("false")) 
			return false;
		else 
			return def;
	}
	
	/**
	 * Clears all the current trace values set.
	 */
	public static void clearAllTrace(){
		// serverInitExplicit is not reset. If it was already explicit, isServerInitTracing now
		// returns the cleared flag, false, instead of its default.
		if(TRACE_SETTINGS != null){
			for (int i = 0; i <= TRACE_COUNTER; i++) {
				TRACE_SETTINGS[i] = false;
			}
		}
		anyTraceSet = false;
	}


	public static boolean hasAnyTraceParametersSet() {
		return anyTraceSet;
	}

    public static boolean isTrace(){return isTrace(TRACE);}
    public static final boolean isTraceException(){ return isTrace(TRACE_EXCEPTION);}
    public static final boolean isTraceNet(){ return isTrace(TRACE_NET);}
    public static final boolean isTraceTime() { return isTrace(TRACE_TIME);}
    public static final boolean isTracePaint() {return isTrace(TRACE_PAINT); }
    public static final boolean isTracePrefetch() {return isTrace(TRACE_PREFETCH); }
    
	public static final boolean isTraceFinalize() { return booShowTraceFinalize;}
	public static final void setTraceFinalize(boolean booShow) {booShowTraceFinalize = booShow;}
	
	public static final void setServerInitDefaultValue(boolean b){
		serverInitDefault = b;
	}
	
	public static final boolean isServerInitTracing(){
		// serverInitDefault starts as true, so until TRACE_SERVER_INIT is set explicitly,
		// server-init tracing reports as on.
		if(!serverInitExplicit)
			return serverInitDefault;
		if(TRACE_SETTINGS != null && TRACE_SETTINGS.length >= TRACE_SERVER_INIT)
			return TRACE_SETTINGS[TRACE_SERVER_INIT];
		else
			throw new RuntimeException("Invalid Logging setup");
	}
	
	public static final boolean isTraceDebug() {
        return isTrace(TRACE_DEBUG);
    }
}
