// Stand-in for the host platform's log factory (kd.bos): log lines go to standard error.
package kd.bos.logging;

public class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> cls) {
        return new Log() {
            @Override
            public void info(String msg) {
                System.err.println("INFO " + cls.getSimpleName() + ": " + msg);
            }

            @Override
            public void error(String msg) {
                System.err.println("ERROR " + cls.getSimpleName() + ": " + msg);
            }
        };
    }
}
