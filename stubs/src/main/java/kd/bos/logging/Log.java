/*
 * Stand-in for the platform's logger interface: SLF4J-style messages with "{}" placeholders;
 * a trailing Throwable argument is printed with its stack trace.
 */
package kd.bos.logging;

public interface Log {

    void info(String format, Object... args);

    void warn(String format, Object... args);

    void error(String format, Object... args);

    void debug(String format, Object... args);

    boolean isDebugEnabled();
}
