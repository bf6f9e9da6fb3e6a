// Stand-in for the platform's logger interface.
package kd.bos.logging;

/**
 * Stand-in for the platform's logger interface.
 */
public interface Log {

    void info(String msg);

    void info(String msg, Object... args);

    void warn(String msg, Throwable t);

    void warn(String msg, Object... args);

    void error(String msg);

    void error(Throwable t);

    void error(String msg, Throwable t);
}
