package dordeza.sts.com.dordeza.logging;

/**
 * Classes that log implement this to reach the shared logger as {@code logger}.
 */
public interface Loggable {
    DordezaLogger logger = new DordezaLogger();
}
