package base;

/**
 * Work that its owner ends when it goes away.
 */
public interface Stoppable {
    void stop();
}
