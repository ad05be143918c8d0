/*
 * A checked exception with no message or cause, for ComServer errors.
 */
package com.telvetor.vantage.comserver.commons.com;

/**
 * A ComServer error.
 */
public class ComServerException extends Exception {

    public ComServerException() {
        super();
    }
}
