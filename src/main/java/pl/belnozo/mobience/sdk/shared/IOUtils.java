package pl.belnozo.mobience.sdk.shared;

import java.io.Closeable;

final class IOUtils {

    private IOUtils() {
    }

    /**
     * Null is ignored and any exception from close is swallowed.
     */
    static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            // nothing to do
        }
    }
}
