/*
 * Starts external commands and reads their output. On Windows with the command shell enabled,
 * execute runs the command through cmd.exe, or command.com on Windows 9x and Me. Otherwise it
 * passes cmds[0] to makeExecutable and then runs the array directly. makeExecutable runs chmod +x
 * through execute and drains the child's two streams on LogStreamReader threads while waiting for
 * it. OutputCollector and LastLineCollector keep a stream's whole text, while LogStreamReader logs
 * each non-blank line and keeps the last two.
 */
package app.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import ji.logging.jiLogger;

import valritor.logging.jiLogManager;

public 
class ProcessUtil
{
    /**
     * The quote flags take effect only in the shell branch; the direct branch hands each array
     * element to exec as its own argument.
     */
    public static Process execute(String[] cmds, boolean doQuoteFlags[], 
                String workingDirectory, String logTag, jiLogger logger) throws java.io.IOException
    {
        Process process = null;

        if(LayoutUtil.isWindows() && LayoutUtil.isCommandShellEnabled(logTag)){
            String[] wrappedcmds = new String[3];

            //
            // Older Windows variants only provide command.com.
            if(LayoutUtil.isWindows9x() || LayoutUtil.isWindowsMe()){
                wrappedcmds[0] = "command.com";
            }else{
                wrappedcmds[0] = "cmd.exe";
            }
            wrappedcmds[1] = "/c";

            //
            // Quote the arguments that ask for it, then the whole command line.
            StringBuffer cmdWithQuotes = new StringBuffer();
            // Elements whose flag is true are quoted, and a flags array shorter than cmds leaves
            // the rest bare. For example, cmds {my tool, -v} with flags {true} give "my tool" -v,
            // which is then wrapped in one outer pair of quotes to form the single string after
            // /c.
            for(int j=0; j<cmds.length; j++){
                if(cmdWithQuotes.length() > 0){
                    cmdWithQuotes.append(" ");
                }
                if(doQuoteFlags.length > j && doQuoteFlags[j]){
                    cmdWithQuotes.append('"'); // prefix quote
                }
                cmdWithQuotes.append(cmds[j]);
                if(doQuoteFlags.length > j && doQuoteFlags[j]){
                    cmdWithQuotes.append('"'); // suffix quote
                }
            }
            
            wrappedcmds[2] = '"' + cmdWithQuotes.toString() + '"';

            if(workingDirectory != null){
                process = Runtime.getRuntime().exec(wrappedcmds, null, new File(workingDirectory));
            }else{
                process = Runtime.getRuntime().exec(wrappedcmds);
            }
        }
        else{
            //
            // Make sure executable is executable.
            makeExecutable(new File(cmds[0]), logTag, logger);

            // makeExecutable has already run on cmds[0]. It does nothing on Windows or when no
            // file exists at that path, and for its own chmod call, cmds[0] is the bare name
            // chmod, checked relative to the current directory.
            if(workingDirectory != null){
                process = Runtime.getRuntime().exec(cmds, null, new File(workingDirectory));
            }else{
                process = Runtime.getRuntime().exec(cmds);
            }
        }

        return process;
    }


    /**
     * Returns at once for a missing file. Failures, including a non-zero chmod exit, are logged
     * and never thrown to the caller.
     */
    public static void makeExecutable(File file, String logTag, jiLogger logger)
    {
        if(! file.exists()){
            return;
        }

        logger.log("Make file executable: " + file);

        if(! LayoutUtil.isWindows()){
            try{
                String[] cmds = new String[3];

                cmds[0] = "chmod";
                cmds[1] = "+x";
                cmds[2] = file.getAbsolutePath();

                Process process = ProcessUtil.execute(cmds, new boolean[]{false, false, true}, null, logTag, logger);

                LogStreamReader estdout = new LogStreamReader(process.getErrorStream(), logTag, logger);
                LogStreamReader stdout  = new LogStreamReader(process.getInputStream(), logTag, logger);
                // Both streams are read on their own threads while waitFor blocks, so the child
                // cannot stall on a full pipe. The joins make sure each reader is done before its
                // recent output is read.
                estdout.start();
                stdout.start();

                int exitcode = process.waitFor();
                estdout.join();
                stdout.join();
                if(exitcode != 0){
                    // The message prefers the last two non-blank stderr lines, then those of
                    // stdout, then a generic text naming the file.
                    String errmsg = estdout.getRecentOutput();
                    if(StringUtil.isBlank(errmsg)){
                        errmsg = stdout.getRecentOutput();
                    }
                    if(StringUtil.isBlank(errmsg)){
                        errmsg = "Error: chmod +x " + cmds[2];
                    }
                    jiLogManager.logText(logTag, errmsg + ", exitcode: " + exitcode);
                }else{
                    logger.log("Changed execution flag on " + cmds[2]);
                }


            }catch(Throwable throwable){
                String errmsg = throwable.getMessage();
                if(errmsg == null){
                    errmsg = throwable.toString();
                }
                jiLogManager.logText(logTag, errmsg);
                logger.log(null, throwable);
            }
        }else{
            logger.log("Windows Systems do not need to make program/libs executable");
        }
    }


    /**
     * Joins with single spaces and adds no quotes; a null element is written as null.
     */
    public static final String joinArguments(String[] cmds)
    {
        StringBuffer cmdbuf = new StringBuffer();
        for(int j=0; j<cmds.length; j++){
            if(cmdbuf.length() > 0){
                cmdbuf.append(" ");
            }
            cmdbuf.append(cmds[j]);
        }
        return cmdbuf.toString();
    }


    public static
    class LastLineCollector extends OutputCollector
    {
        public LastLineCollector(InputStream input, String logTag)
        {
            super(input, logTag);
        }

        /**
         * Returns the text after the last newline, or the whole output when there is none; blank
         * output is returned unchanged.
         */
        public synchronized String getLastLine()
        {
            String output = getOutput();
            if(! StringUtil.isBlank(output)){
                int index = output.lastIndexOf('\n');
                if(index != -1){
                    output = output.substring(index+1);
                }
            }
            return output;
        }
    }


    public static
    class OutputCollector extends Thread
    {
        String logTag;
        InputStream input;
        StringBuffer output = new StringBuffer();

        public OutputCollector(InputStream input, String logTag)
        {
            this.input = input;
            this.logTag = logTag;
        }

        @Override
        public void run()
        {
            String line = null;
            try{
                InputStreamReader isr = new InputStreamReader(input);
                BufferedReader br = new BufferedReader(isr);

                // run holds this object's lock for the whole read loop. getOutput and getLastLine
                // therefore block until the stream ends or fails, and then see the complete text,
                // with lines joined by a newline and no trailing one.
                synchronized(this){
                    while((line = br.readLine()) != null){
                        if(output.length() > 0){
                            output.append("\n");
                        }
                        output.append(line);
                    }
                }
            }catch(IOException ief){
                jiLogManager.logTraceStackTrace(logTag, ief);
            }
        }

        public final synchronized String getOutput()
        {
            return output.toString();
        }
    }


    public static
    class LogStreamReader extends Thread
    {
        String logTag;
        InputStream input;

        String lastLine;
        String previousLine;

        jiLogger logger;

        public LogStreamReader(InputStream input, String logTag, jiLogger logger)
        {
            this.input = input;
            this.logTag = logTag;
            this.logger = logger;
        }

        @Override
        public void run()
        {
            String line = null;
            try{
                InputStreamReader isr = new InputStreamReader(input);
                BufferedReader br = new BufferedReader(isr);

                synchronized(this){
                    while((line = br.readLine()) != null){
                        // Blank lines are neither logged nor kept, so lastLine and previousLine
                        // are the two most recent non-blank lines. As in OutputCollector, the lock
                        // is held until end of stream.
                        if(! StringUtil.isBlank(line)){
                            previousLine = lastLine;
                            lastLine = line;
                            if(logger != null){
                                logger.log(line);
                            }
                        }
                    }
                }
            }catch(IOException ief){
                jiLogManager.logTraceStackTrace(logTag, ief);
            }
        }

        /**
         * Gives null if no non-blank line was read and the single line if only one was; otherwise
         * it gives previousLine and lastLine joined by a newline.
         */
        public final synchronized String getRecentOutput()
        {
            String recentOutput = lastLine;

            if(previousLine != null){
                StringBuffer output = new StringBuffer();
                output.append(previousLine);
                output.append("\n");
                output.append(lastLine);
                recentOutput = output.toString();
            }

            return recentOutput;
        }
    }


}
