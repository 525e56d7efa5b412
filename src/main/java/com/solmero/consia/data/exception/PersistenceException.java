/*
 * Defines the checked exception thrown by the persistence code, with an optional message and
 * cause, and renders itself with the cause's full stack trace appended.
 */
package com.solmero.consia.data.exception;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Persistence exception
 *
 */
public class PersistenceException extends Exception {

    private static final long serialVersionUID = -2357421905684347802L;

    /**
     * Constructor with message
     *
     * @param message
     */
    public PersistenceException(final String message) {
        super(message);
    }

    /**
     * Constructor with message and nested exception
     *
     * @param message
     * @param e
     */
    public PersistenceException(final String message, final Exception e) {
        super(message, e);
    }

    /**
     * Constructor
     *
     */
    public PersistenceException() {
        super();
    }

    @Override
    public String toString() {
        // Uses the runtime class's simple name, so a subclass prints its own name; a null message
        // renders as "PersistenceException:null".
        final StringBuilder error = new StringBuilder(this.getClass().getSimpleName())
                .append(':').append(this.getMessage());
        // Only a present cause adds the second part: a newline, "Caused by:" and the cause's stack
        // trace text, with no separator after the colon.
        final String trace = (this.getCause() != null) ? stackTraceToString(this
                .getCause()) : null;
        if (trace != null) {
            error.append('\n');
            error.append("Caused by:");
            error.append(trace);
        }
        return error.toString();
    }

    /**
     * Captures printStackTrace output in memory; the finally block closes both writers and ignores
     * the IOException that StringWriter.close declares.
     */
    private String stackTraceToString(final Throwable e) {
        StringWriter stringWriter = null;
        PrintWriter printWriter = null;
        try {
            stringWriter = new StringWriter();
            printWriter = new PrintWriter(stringWriter);
            e.printStackTrace(printWriter);
            return stringWriter.toString();
        } finally {
            try {
                if (printWriter != null)
                    printWriter.close();
                if (stringWriter != null)
                    stringWriter.close();
            } catch (IOException ioe) {
                // ignored
            }
        }
    }
}
