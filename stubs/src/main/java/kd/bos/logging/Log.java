// Stand-in for the host platform's logger (kd.bos).
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void error(String msg);
}
