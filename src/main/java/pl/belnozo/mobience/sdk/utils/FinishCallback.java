package pl.belnozo.mobience.sdk.utils;

/**
 * Called once an asynchronous request has finished; the response is null when it failed.
 */
public interface FinishCallback {
    /**
     * May run off the main thread, as it does for requestAid.
     */
    void onFinish(String response);
}
