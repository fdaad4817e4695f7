/*
 * Lifecycle stages the indexed store passes through while opening and closing.
 */
package talsaria.lxt20.persist;

public enum State {
    CLOSED,
    OPENING,
    SCANNING,
    OPENED,
    CLOSING,
}
