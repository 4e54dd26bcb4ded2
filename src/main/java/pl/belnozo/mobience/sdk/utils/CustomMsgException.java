/*
 * A checked exception carrying only a caller-supplied message, with no cause attached.
 */
package pl.belnozo.mobience.sdk.utils;

public class CustomMsgException extends Exception {

    public CustomMsgException(String message) {
        super(message);
    }
}
