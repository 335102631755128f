/*
 * Checked exception that wraps storage, cache and remote-call failures with a message and a cause.
 */
package com.app.bustest.services;

public class BusServiceException extends Exception{
    public BusServiceException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
