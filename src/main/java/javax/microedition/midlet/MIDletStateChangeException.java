/*
 * Checked exception for a failed lifecycle change; it carries only a message and no cause.
 */
package javax.microedition.midlet;

/**
 * Thrown when a midlet cannot change its state.
 */
public class MIDletStateChangeException extends Exception {
    public MIDletStateChangeException(String message) {
        super(message);
    }
}
