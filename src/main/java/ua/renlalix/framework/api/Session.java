package ua.renlalix.framework.api;

/**
 * What every request of an Api shares. With debug set, the Api logs what it sends and receives
 * and prints the stack traces of failed requests.
 */
public class Session {

    /**
     * Final, so an Api's logging is fixed for the session's life.
     */
    public final boolean debug;

    public Session(boolean debug) {
        this.debug = debug;
    }
}
