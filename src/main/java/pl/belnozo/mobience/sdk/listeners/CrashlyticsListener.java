package pl.belnozo.mobience.sdk.listeners;

/**
 * Lets the host app hand the SDK's exceptions on to its own crash reporter.
 */
public interface CrashlyticsListener {
    /**
     * Called by ErrorLogger.logException on the caller's thread, with the error it was given.
     */
    void logException(Throwable throwable);
}
