// Stand-in for the platform's log factory: a quiet logger that writes only errors, to stderr.
package kd.bos.logging;

/**
 * Stand-in for the platform's log factory: a quiet logger that writes only errors, to stderr.
 */
public class LogFactory {

    public static Log getLog(Class<?> cls) {
        String name = cls.getName();
        return new Log() {
            public void info(String msg) {
            }

            public void info(String msg, Object... args) {
            }

            public void warn(String msg, Throwable t) {
            }

            public void warn(String msg, Object... args) {
            }

            public void error(String msg) {
                System.err.println("ERROR " + name + ": " + msg);
            }

            public void error(Throwable t) {
                error(String.valueOf(t));
            }

            public void error(String msg, Throwable t) {
                error(msg + ": " + t);
            }
        };
    }
}
