/*
 * Immutable pair of a readable message and a reason code, handed to
 * InitializationListener.onInitializationFailure.
 */
package com.mireto.sdk;

/**
 * Why SDK initialization failed.
 */
public final class InitializationFailure {
    public enum Reason {
        INVALID_CONFIGURATION
    }

    public final String message;
    public final Reason reason;

    public InitializationFailure(final String message, final Reason reason) {
        this.message = message;
        this.reason = reason;
    }
}
