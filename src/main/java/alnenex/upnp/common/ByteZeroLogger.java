/*
 * Implements the SLF4J Logger interface by printing to standard output, and every level behaves
 * the same way. Overloads taking a message print only that message text, ignoring arguments and
 * throwables. Overloads taking a Marker print only the marker and drop the message. The
 * isXxxEnabled checks all return false, so callers that test them before logging print nothing,
 * whereas direct calls still print.
 */
package alnenex.upnp.common;

import java.text.SimpleDateFormat;

import org.slf4j.Logger;
import org.slf4j.Marker;

public class ByteZeroLogger implements Logger {
    // 创建日期格式化工具
    public static SimpleDateFormat sdf = new SimpleDateFormat("[yyyy年MM月dd日 HH:mm:ss.SSS]");
    /**
     * Prints the string as is; no level prefix or timestamp is added, so output from all levels
     * looks alike.
     */
    @Override
    public void debug(String s) {
        System.out.println(s);
    }

    /**
     * Placeholders are not filled in: debug("id={}", 7) prints id={} and the 7 is lost.
     */
    @Override
    public void debug(String s, Object o) {
        System.out.println(s);
    }

    @Override
    public void debug(String s, Object... objects) {
        System.out.println(s);
    }

    /**
     * The throwable is neither printed nor has its stack trace shown; only the message text
     * reaches the console.
     */
    @Override
    public void debug(String s, Throwable throwable) {
        System.out.println(s);
    }

    /**
     * Prints the marker's toString value, not s, so a marked call loses its message entirely.
     */
    @Override
    public void debug(Marker marker, String s) {
        System.out.println(marker);
    }

    @Override
    public void debug(String s, Object o, Object o1) {
        System.out.println(s);
    }

    @Override
    public void debug(Marker marker, String s, Object o) {
        System.out.println(marker);
    }

    @Override
    public void debug(Marker marker, String s, Object... objects) {
        System.out.println(marker);
    }

    @Override
    public void debug(Marker marker, String s, Throwable throwable) {
        System.out.println(marker);
    }

    @Override
    public void debug(Marker marker, String s, Object o, Object o1) {
        System.out.println(marker);
    }



    /**
     * Error output goes to System.out like every other level, not System.err.
     */
    @Override
    public void error(String s) {
        System.out.println(s);
    }

    @Override
    public void error(String s, Object o) {
        System.out.println(s);
    }

    @Override
    public void error(String s, Object... objects) {
        System.out.println(s);
    }

    /**
     * As with debug, the exception passed here is dropped, so error reports carry no stack trace.
     */
    @Override
    public void error(String s, Throwable throwable) {
        System.out.println(s);
    }

    @Override
    public void error(Marker marker, String s) {
        System.out.println(marker);
    }

    @Override
    public void error(String s, Object o, Object o1) {
        System.out.println(s);
    }

    @Override
    public void error(Marker marker, String s, Object o) {
        System.out.println(marker);
    }

    @Override
    public void error(Marker marker, String s, Object... objects) {
        System.out.println(marker);
    }

    @Override
    public void error(Marker marker, String s, Throwable throwable) {
        System.out.println(marker);
    }

    @Override
    public void error(Marker marker, String s, Object o, Object o1) {
        System.out.println(marker);
    }

    /**
     * Returns null rather than a name, so anything that reads the logger name must handle null.
     */
    @Override
    public String getName() {
        return null;
    }

    /**
     * Info calls print unconditionally even though isInfoEnabled reports false.
     */
    @Override
    public void info(String s) {
        System.out.println(s);
    }

    @Override
    public void info(String s, Object o) {
        System.out.println(s);
    }

    @Override
    public void info(String s, Object... objects) {
        System.out.println(s);
    }

    @Override
    public void info(String s, Throwable throwable) {
        System.out.println(s);
    }

    @Override
    public void info(Marker marker, String s) {
        System.out.println(marker);
    }

    @Override
    public void info(String s, Object o, Object o1) {
        System.out.println(s);
    }

    @Override
    public void info(Marker marker, String s, Object o) {
        System.out.println(marker);
    }

    @Override
    public void info(Marker marker, String s, Object... objects) {
        System.out.println(marker);
    }

    @Override
    public void info(Marker marker, String s, Throwable throwable) {
        System.out.println(marker);
    }

    @Override
    public void info(Marker marker, String s, Object o, Object o1) {
        System.out.println(marker);
    }


    /**
     * Like the other enabled checks, this reports false. Code that wraps logging in an
     * isDebugEnabled check never reaches the print, while unguarded calls still print.
     */
    @Override
    public boolean isDebugEnabled() {
        return false;
    }

    @Override
    public boolean isDebugEnabled(Marker marker) {
        return false;
    }

    /**
     * Returns false even for the error level, so guarded error logging is suppressed too.
     */
    @Override
    public boolean isErrorEnabled() {
        return false;
    }

    @Override
    public boolean isErrorEnabled(Marker marker) {
        return false;
    }

    @Override
    public boolean isInfoEnabled() {
        return false;
    }

    @Override
    public boolean isInfoEnabled(Marker marker) {
        return false;
    }

    @Override
    public boolean isTraceEnabled() {
        return false;
    }

    @Override
    public boolean isTraceEnabled(Marker marker) {
        return false;
    }

    @Override
    public boolean isWarnEnabled() {
        return false;
    }

    @Override
    public boolean isWarnEnabled(Marker marker) {
        return false;
    }

    /**
     * Trace messages print even though isTraceEnabled is false, so trace output is as loud as any
     * other level when called directly.
     */
    @Override
    public void trace(String s) {
        System.out.println(s);
    }

    @Override
    public void trace(String s, Object o) {
        System.out.println(s);
    }

    @Override
    public void trace(String s, Object... objects) {
        System.out.println(s);
    }

    @Override
    public void trace(String s, Throwable throwable) {
        System.out.println(s);
    }

    @Override
    public void trace(Marker marker, String s) {
        System.out.println(marker);
    }

    @Override
    public void trace(String s, Object o, Object o1) {
        System.out.println(s);
    }

    @Override
    public void trace(Marker marker, String s, Object o) {
        System.out.println(marker);
    }

    /**
     * The varargs are ignored along with the message; only the marker is written.
     */
    @Override
    public void trace(Marker marker, String s, Object... objects) {
        System.out.println(marker);
    }

    @Override
    public void trace(Marker marker, String s, Throwable throwable) {
        System.out.println(marker);
    }

    @Override
    public void trace(Marker marker, String s, Object o, Object o1) {
        System.out.println(marker);
    }

    /**
     * Warn follows the same rules: message text only, with arguments and throwables ignored.
     */
    @Override
    public void warn(String s) {
        System.out.println(s);
    }

    @Override
    public void warn(String s, Object o) {
        System.out.println(s);
    }

    @Override
    public void warn(String s, Object... objects) {
        System.out.println(s);
    }

    @Override
    public void warn(String s, Throwable throwable) {
        System.out.println(s);
    }

    @Override
    public void warn(Marker marker, String s) {
        System.out.println(marker);
    }

    @Override
    public void warn(String s, Object o, Object o1) {
        System.out.println(s);
    }

    @Override
    public void warn(Marker marker, String s, Object o) {
        System.out.println(marker);
    }

    @Override
    public void warn(Marker marker, String s, Object... objects) {
        System.out.println(marker);
    }

    @Override
    public void warn(Marker marker, String s, Throwable throwable) {
        System.out.println(marker);
    }

    /**
     * The last overload behaves like the other marker forms, printing only the marker even when
     * two arguments are given.
     */
    @Override
    public void warn(Marker marker, String s, Object o, Object o1) {
        System.out.println(marker);
    }

}
