package pl.belnozo.mobience.sdk.datacollectors.mock;

/**
 * A collector that gathers nothing itself: it files the session data that the host app reports.
 */
public class MockDataCollector {

    public String getName() {
        // The remote config uses this name to switch these hits off.
        return "session";
    }
}
