/*
 * Runs an external command as a child process and packs its exit code, standard output and
 * standard error, decoded as UTF-8, into a ScriptExecutionResult. execute puts a launcher script
 * from a configurable home directory in front of the caller's arguments, while executeLocalShell
 * rejects a null or empty array and otherwise runs the command as given. Both paths go through
 * runCommand, which starts the process and two polling reader threads that refill shared buffers.
 * It can arm a timer that interrupts the readers and destroys the process, then waits for exit,
 * joins the readers, drains leftover bytes, closes the streams and cuts each text at the end
 * marker. An IOException from starting or waiting becomes a result with exit code -1 and the
 * exception message.
 */
package com.huawei.hadoop.om.extern.monitor.script;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinuxScriptExecutionHandler implements ScriptExecutionHandler
{
    private static final Logger LOG = LoggerFactory.getLogger(LinuxScriptExecutionHandler.class);
    
    /**
     * Milliseconds a reader thread sleeps between polls when its stream has no bytes available.
     */
    private static final int SLEEPTIME = 100;
    
    /**
     * End marker. Once a reader's accumulated text contains it, that reader stops polling, and
     * parsesExecString cuts the final text at its first occurrence.
     */
    private static final String STREAMENDFLAG = "--EOF--";
    
    @Override
    public ScriptExecutionResult execute(String[] command, int executionTimeout, Map<String, String> envMap, boolean shouldLog)
    {
        // The launcher directory comes from the system property nodeagent.home, or the fixed
        // default path when the property is unset.
        String nodeAgentHome = System.getProperty("nodeagent.home", "/opt/examplevendor/Bigdata/nodeagent");
        try
        {
            // Inserts the launcher as element 0, so the launcher is the program started and the
            // caller's command becomes its arguments: {"a.sh","x"} becomes {home +
            // "/bin/scriptLauncher.sh","a.sh","x"}.
            command  = (String[])ArrayUtils.add(command, 0, nodeAgentHome + "/bin/scriptLauncher.sh");

            logMessage(command, executionTimeout, envMap, shouldLog);
            return runCommand(command, executionTimeout, envMap);
        }
        catch(IOException e)
        {
            LOG.error("Error while executing the script.", e);
            // Failure to start, or an interrupted wait, yields exit code -1, empty output and the
            // exception message as the error text.
            return new ScriptExecutionResult(-1, "", e.getMessage());
        }
    }

    private void logMessage(String[] command, int executionTimeout, Map<String, String> envMap, boolean shouldLog)
    {
        // The message carries only the timeout; the command and environment values are not written
        // to the log.
        String message = "Executing the command with arguments and env, timeout: " + executionTimeout;

        if (shouldLog)
        {
            LOG.info(message);
        }
    }

    private ScriptExecutionResult runCommand(String[] command, int timeOutInterval, Map<String, String> envMap)
        throws IOException
    {
        ProcessBuilder builder = new ProcessBuilder(command);

        // Entries from envMap are added over the environment this JVM passes on, and a key already
        // present takes the map's value; a null map leaves the inherited environment unchanged.
        if ((null != envMap))
        {
            builder.environment().putAll(envMap);
        }

        final Process process = builder.start();
        // Both buffers are written by the reader threads and read by this thread after the joins;
        // StringBuffer synchronizes each individual call.
        final StringBuffer output = new StringBuffer();
        final StringBuffer errMsg = new StringBuffer();

        Thread errThread = new Thread()
        {
            public void run()
            {
                try
                {
                    InputStream errorStream = process.getErrorStream();
                    ByteArrayOutputStream errBytes = new ByteArrayOutputStream();

                    while (!isInterrupted())
                    {
                        // available() lets the loop avoid a blocking read, so it keeps returning
                        // to the interrupt check and the process-alive check.
                        int available = errorStream.available();

                        if (available > 0)
                        {
                            byte[] inContent = new byte[available];
                            int readCount = 0;

                            // Fills at most the bytes reported available; at end of stream it
                            // stops early and only readCount bytes are kept.
                            while (readCount < available)
                            {
                                int n = errorStream.read(inContent, readCount, available - readCount);

                                if (n < 0)
                                {
                                    break;
                                }

                                readCount = readCount + n;
                            }

                            // errBytes holds every byte read so far, and the whole buffer is
                            // decoded again and replaces errMsg. A multi-byte UTF-8 character
                            // split across two reads therefore decodes correctly once both halves
                            // have arrived.
                            errBytes.write(inContent, 0, readCount);
                            String line = errBytes.toString("UTF-8");

                            errMsg.setLength(0);
                            errMsg.append(line);
                            
                            // The reader stops as soon as the marker is seen, even if more bytes
                            // follow. Those later bytes are picked up by parseExecResult in the
                            // finally block and then cut off with the marker.
                            if(errMsg.toString().contains(STREAMENDFLAG))
                            {
                                LOG.debug("Exiting as received " + STREAMENDFLAG + " in errStream.");
                                break;
                            }
                        }
                        else
                        {
                            // A command that never prints the marker ends the reader once it
                            // has exited; what is left is read after waitFor.
                            if (!process.isAlive())
                            {
                                break;
                            }
                            try
                            {
                                Thread.sleep(SLEEPTIME);
                            }
                            catch (InterruptedException e)
                            {
                                LOG.warn("Error reading the error stream", e);
                                break;
                            }
                        }
                    }
                }
                catch (IOException ioe)
                {
                    LOG.error("Error reading the error stream", ioe);
                }
            }
        };
        // Mirror of errThread for standard output, filling output instead of errMsg with the same
        // marker, exit and interrupt rules.
        Thread outputThread = new Thread()
        {
            public void run()
            {
                try
                {
                    InputStream inputStream = process.getInputStream();
                    ByteArrayOutputStream outBytes = new ByteArrayOutputStream();

                    while (!isInterrupted())
                    {
                        int available = inputStream.available();

                        if (available > 0)
                        {
                            byte[] inContent = new byte[available];
                            int readCount = 0;

                            while (readCount < available)
                            {
                                int n = inputStream.read(inContent, readCount, available - readCount);

                                if (n < 0)
                                {
                                    break;
                                }

                                readCount = readCount + n;
                            }

                            outBytes.write(inContent, 0, readCount);
                            String line = outBytes.toString("UTF-8");

                            output.setLength(0);
                            output.append(line);
                            
                            if(output.toString().contains(STREAMENDFLAG))
                            {
                                LOG.debug("Exiting as received " + STREAMENDFLAG + " in outStream.");
                                break;
                            }
                        }
                        else
                        {
                            // As in errThread, a process that has exited with nothing pending ends
                            // the reader, and whatever arrives later is drained after waitFor.
                            if (!process.isAlive())
                            {
                                break;
                            }
                            try
                            {
                                Thread.sleep(SLEEPTIME);
                            }
                            catch (InterruptedException e)
                            {
                                LOG.warn("Error reading the output stream", e);
                                break;
                            }
                        }
                    }
                }
                catch (IOException ioe)
                {
                    LOG.error("Error reading the output stream", ioe);
                }
            }
        };
        
        errThread.setName("errThread");
        outputThread.setName("outputThread");

        errThread.start();
        outputThread.start();

        Timer timeOutTimer = null;
        TimerTask timeoutTimerTask = null;

        // A timeout of zero or less arms no timer, and waitFor then blocks until the process exits
        // by itself.
        if (timeOutInterval > 0)
        {
            // A Timer built this way runs a non-daemon thread, so it must be cancelled in the
            // finally block for that thread to end.
            timeOutTimer = new Timer("Shell command timeout");
            timeoutTimerTask =
                new TimeoutTimerTask(process, command, timeOutInterval, errThread, outputThread);
            // Fires once, timeOutInterval milliseconds after scheduling, and kills the process
            // only if it has not exited by then.
            timeOutTimer.schedule(timeoutTimerTask, timeOutInterval);
        }

        int exitCode;

        try
        {
            // Exit is awaited first, then the readers are joined. A reader ends on the marker, on
            // the process's end, an interrupt from the timeout task, or an I/O error.
            exitCode = process.waitFor();
            try
            {
                // If this join is interrupted, the reader is interrupted too and the caller's
                // interrupt status is set again, so the interrupt is not swallowed.
                errThread.join();
            }
            catch (InterruptedException ie)
            {
                LOG.warn("Interrupted while reading the error stream", ie);
                errThread.interrupt();
                Thread.currentThread().interrupt();
            }
            try
            {
                outputThread.join();
            }
            catch (InterruptedException ie)
            {
                LOG.warn("Interrupted while reading the output stream", ie);
                outputThread.interrupt();
                Thread.currentThread().interrupt();
            }
        }
        catch (InterruptedException ie)
        {
            // An interrupted waitFor surfaces as an IOException, which execute and
            // executeLocalShell turn into a -1 result.
            throw new IOException(ie.toString());
        }
        finally
        {
            if (process != null)
            {
                // Reads, without blocking, whatever the readers left in each stream and appends
                // it. For example, output "ok\n--EOF--" with "junk" still pending becomes
                // "ok\n--EOF--junk", and parsesExecString then returns "ok\n".
                parseExecResult(process.getInputStream(), output);
                parseExecResult(process.getErrorStream(), errMsg);

                try
                {
                    process.getErrorStream().close();
                }
                catch (IOException e1)
                {
                    LOG.error("Close the ErrorStream error", e1);
                }

                try
                {
                    process.getInputStream().close();
                }
                catch (IOException e1)
                {
                    LOG.error("Close the InputStream error", e1);
                }

                // Destroying the process also stops a child still running when the wait was
                // interrupted.
                process.destroy();
            }

            if (null != timeOutTimer)
            {
                // Cancelling stops the timer thread and drops a timeout task that has not fired
                // yet, so it cannot act after the result is returned.
                timeOutTimer.cancel();
            }
        }

        // The exit code is whatever waitFor reported, including for a process the timeout task
        // destroyed.
        return new ScriptExecutionResult(exitCode, parsesExecString(output), parsesExecString(errMsg));
    }
    
    /**
     * Reads only the bytes available at call time in one pass, decodes them as UTF-8 and appends
     * them to strBuffer. It does not wait for more bytes to arrive. Being protected, it can be
     * overridden by a subclass.
     */
    protected void parseExecResult(InputStream inputStream, StringBuffer strBuffer)
    {
        try
        {
            int available = inputStream.available();
            
            if (available > 0)
            {
                byte[] inContent = new byte[available];
                int readCount = 0;

                while (readCount < available)
                {
                    int n = inputStream.read(inContent, readCount, available - readCount);

                    if (n < 0)
                    {
                        break;
                    }

                    readCount = readCount + n;
                }

                String lineEnd = new String(inContent, "UTF-8");
                strBuffer.append(lineEnd);
            }
        }
        catch (IOException e)
        {
            // A read failure is logged, and nothing from this call is appended.
            LOG.warn("IOException parseExecResult.", e);
        }
    }
    
    /**
     * Cuts off the --EOF-- marker and everything after it.
     */
    private String parsesExecString(StringBuffer strBuffer)
    {
        String str = strBuffer.toString();
        
        if("".equals(str))
        {
            return str;
        }

        // "abc--EOF--x" has index 3 and gives "abc"; "--EOF--x" has index 0 and gives ""; text
        // without the marker has index -1 and is returned unchanged.
        int index = str.indexOf(STREAMENDFLAG);
        
        if(index > 0)
        {
            str = str.substring(0, index);
        }
        else if (index == 0)
        {
            str = "";
        }
        
        return str;
    }

    /**
     * Class to represent a timer task to track the timeout for a script
     * execution.
     */
    private static class TimeoutTimerTask
        extends TimerTask
    {
        private Process process;

        private String[] command;

        private int timeOutInterval;

        private Thread errThread;

        private Thread outputThread;

        public void run()
        {
            try
            {
                // exitValue throws IllegalThreadStateException while the process is still running,
                // so only a running process reaches the kill path in the catch block.
                process.exitValue();
            }
            catch (Exception e)
            {
                if (null != errThread)
                {
                    try
                    {
                        // Interrupting the readers ends their polling loops at the next loop check
                        // or sleep.
                        errThread.interrupt();
                    }
                    catch (Exception e1)
                    {
                        LOG.error("Interrupt the errThread error", e1);
                    }
                }

                if (null != outputThread)
                {
                    try
                    {
                        outputThread.interrupt();
                    }
                    catch (Exception e1)
                    {
                        LOG.error("Interrupt the outputThread error", e1);
                    }
                }

                if (process != null)
                {
                    // Destroying the process makes the waitFor in runCommand return, so the caller
                    // continues with the exit code and the output gathered so far.
                    process.destroy();
                }
                LOG.warn("Timing out the script execution for command and timeout value: "
                    + timeOutInterval);
            }
        }

        public TimeoutTimerTask(Process process, String[] command,
            int timeOutInterval, Thread errThread, Thread outputThread)
        {
            super();
            this.process = process;
            this.command = command;
            this.timeOutInterval = timeOutInterval;

            this.errThread = errThread;
            this.outputThread = outputThread;
        }
    }

    @Override
    public ScriptExecutionResult executeLocalShell(String[] cmd, int executionTimeout, Map<String, String> envMap, boolean shouldLog)
    {
        // Unlike execute, this path checks the array before use and puts no launcher in front of
        // it; a null or empty array returns -1 without starting a process.
        if(null == cmd || 0 == cmd.length)
        {
            LOG.error("Execute scription error, for command is null or command is \"\".");
            
            return new ScriptExecutionResult(-1, "", "script is null.");
        }
        
        try
        {
            logMessage(cmd, executionTimeout, envMap, shouldLog);
            return runCommand(cmd, executionTimeout, envMap);
        }
        catch(IOException e)
        {
            LOG.error("Error while executing the script.", e);
            return new ScriptExecutionResult(-1, "", e.getMessage());
        }
    }
}
