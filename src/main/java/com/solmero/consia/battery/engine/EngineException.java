/*
 * Checked exception for engine failures, carrying a message, a cause or both. Its string form puts
 * the simple class name before the message and, when there is a cause, appends that cause's full
 * stack trace.
 */
package com.solmero.consia.battery.engine;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class EngineException extends Exception {

    private static final long serialVersionUID = -2349428078435705612L;

    public EngineException(String message) {
        super(message);
    }

    public EngineException(String message, Throwable cause) {
        super(message, cause);
    }

    public EngineException(Throwable cause) {
        super(cause);
    }

    @Override
    public String toString() {
        // For example, new EngineException("x") without a cause gives EngineException:x.
        String result = this.getClass().getSimpleName() + ":" + this.getMessage();
        if (this.getCause() != null) {
            result += "\nCaused by:" + stackTraceToString(this.getCause());
        }
        return result;
    }

    /**
     * Prints the trace into an in-memory writer and returns its text; the finally block closes
     * both writers and ignores the IOException that StringWriter.close declares.
     */
    private String stackTraceToString(Throwable e) {
        PrintWriter pw = null;
        StringWriter sw = null;
        try {
            sw = new StringWriter();
            pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            return sw.toString();
        } finally {
            try {
                if (pw != null)
                    pw.close();
                if (sw != null)
                    sw.close();
            } catch (IOException ioe) {}
        }
    }
}
