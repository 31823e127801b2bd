/*
 * Wraps one log4j logger that writes to a file under the configured log directory. Every level
 * method does nothing until init succeeds, so code may log before or without initialization.
 */
package cn.com.milania.magnitycx.log;

import android.os.Build;

import cn.com.milania.magnitycx.MagApplication;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class Logging {
    private static Logger logger_;

    static {
        logger_ = null;
    }

    public static void trace(Object msg) {
        if (logger_ != null) {
            logger_.trace(msg);
        }
    }

    public static void debug(Object msg) {
        if (logger_ != null) {
            logger_.debug(msg);
        }
    }

    public static void info(Object msg) {
        if (logger_ != null) {
            logger_.info(msg);
        }
    }

    public static void warn(Object msg) {
        if (logger_ != null) {
            logger_.warn(msg);
        }
    }

    public static void error(Object msg) {
        if (logger_ != null) {
            logger_.error(msg);
        }
    }

    public static void fatal(Object msg) {
        if (logger_ != null) {
            logger_.fatal(msg);
        }
    }

    /**
     * Returns false and leaves logging off when logDir is empty or the file appender cannot be
     * opened. The file is named from device model, release and SDK level, e.g.
     * logDir/X-Android_9_28.log for model X, release 9, SDK 28.
     */
    public static boolean init(Level level) {
        if (!MagApplication.magParameter.logDir.isEmpty()) {
            String board = Build.MODEL;
            String release = Build.VERSION.RELEASE;
            int sdk = Build.VERSION.SDK_INT;
            String fileName = MagApplication.magParameter.logDir.concat(File.separator).
                    concat(board + "-Android_" + release + "_" + sdk).concat(".log");

            try {
                PatternLayout layout = new PatternLayout();
                // Date to the second, level padded or cut to five characters, message, newline.
                String conversionPattern = "%d{yyyy-MM-dd HH:mm:ss} -%-5.5p- %m %n";
                layout.setConversionPattern(conversionPattern);
                FileAppender fileAppender = new FileAppender(layout, fileName);
                // getLogger returns the same named logger each time, so each successful call adds
                // another appender and repeats every line.
                logger_ = Logger.getLogger(Logging.class);
                logger_.addAppender(fileAppender);
            } catch (IOException e) {
                logger_ = null;
                return false;
            }

            logger_.setLevel(level);
            return true;
        }
        return false;
    }
}
