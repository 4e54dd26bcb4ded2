package pl.belnozo.mobience.sdk.communication;

/**
 * Told on the main thread how a ClientManagerTask ended. A failure's result is "TIME OUT",
 * "ERROR_500" (server error), "ERROR" (no answer) or "ERROR_&lt;code&gt;" (request refused).
 */
public interface IHTTPClientTaskListener {

    /**
     * The result is always a String; sender tells apart tasks sharing one listener.
     */
    void onHttpTaskFailed(Object result, ClientManagerTask sender);

    void onHttpTaskSuccess(Object result, ClientManagerTask sender);
}
