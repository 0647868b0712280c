// Stand-in for the host platform (kd.bos): a log that writes to java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {

    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public void info(String message) {
        write(Level.INFO, message, null);
    }

    public boolean isErrorEnabled() {
        return logger.isLoggable(Level.SEVERE);
    }

    public void error(String message) {
        write(Level.SEVERE, message, null);
    }

    public void error(Throwable e) {
        write(Level.SEVERE, String.valueOf(e), e);
    }

    public void error(String message, Throwable e) {
        write(Level.SEVERE, message, e);
    }

    private void write(Level level, String message, Throwable e) {
        logger.logp(level, logger.getName(), null, message, e);
    }
}
