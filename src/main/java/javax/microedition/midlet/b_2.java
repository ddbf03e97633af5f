package javax.microedition.midlet;

/**
 * Thrown when a midlet cannot change its state.
 */
public class b_2 extends Exception {
    public b_2(String message) {
        super(message);
    }
}
