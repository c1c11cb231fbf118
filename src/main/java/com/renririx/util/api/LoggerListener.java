package com.renririx.util.api;

import java.util.Date;

/**
 * Receives the log output of an Office rendering engine.
 */
public interface LoggerListener
{
    void log(Throwable t);

    void log(Date timeStamp, int severity, String message);
}
