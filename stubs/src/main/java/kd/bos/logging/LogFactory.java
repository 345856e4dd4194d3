/*
 * Stand-in for the platform's logger factory: one logger per class, writing to stderr.
 * Debug messages are below the threshold and are not written.
 */
package kd.bos.logging;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return new StderrLog(clazz.getName());
    }

    private static class StderrLog implements Log {

        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        @Override
        public void info(String format, Object... args) {
            write("INFO", format, args);
        }

        @Override
        public void warn(String format, Object... args) {
            write("WARN", format, args);
        }

        @Override
        public void error(String format, Object... args) {
            write("ERROR", format, args);
        }

        @Override
        public void debug(String format, Object... args) {
        }

        @Override
        public boolean isDebugEnabled() {
            return false;
        }

        private void write(String level, String format, Object[] args) {
            StringBuilder sb = new StringBuilder();
            sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()))
                    .append(' ').append(level).append(' ').append(name).append(" - ");
            String text = String.valueOf(format);
            int argIndex = 0;
            int from = 0;
            int at;
            // Unlike SLF4J, a backslash before "{}" does not escape it here: each "{}" is replaced
            // by the next argument while arguments remain, and any later "{}" stays as written.
            while ((at = text.indexOf("{}", from)) >= 0 && args != null && argIndex < args.length) {
                sb.append(text, from, at).append(String.valueOf(args[argIndex++]));
                from = at + 2;
            }
            sb.append(text.substring(from));
            Throwable thrown = null;
            if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
                thrown = (Throwable) args[args.length - 1];
            }
            synchronized (System.err) {
                System.err.println(sb);
                if (thrown != null) {
                    thrown.printStackTrace(System.err);
                }
            }
        }
    }
}
