/*
 * Uncaught-exception handler that forwards every uncaught exception, unchanged, to the default
 * handler that was in place when it was constructed.
 */
package com.app.bustest.exceptions;

public class RuntimeHandlerException implements
        Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler UncaughtExceptionHandlerAntiguo;

    public RuntimeHandlerException() {
        // The default handler is read here, once. If this object is then installed as the default,
        // it still holds the previous handler rather than itself.
        UncaughtExceptionHandlerAntiguo = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable ex) {
        UncaughtExceptionHandlerAntiguo.uncaughtException(t, ex);
    }

}
