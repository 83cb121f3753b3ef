/*
 * Routes log calls through one static, replaceable delegate. Each static method forwards its tag,
 * message and arguments unchanged to the delegate set by setDelegete, and drops the call while no
 * delegate is set. Formatting and output belong entirely to the delegate.
 */
package com.elrebex.base.util.QMUI;

public class QMUILog
{
    /**
     * Shared by every caller of this class; while it is null, every log method is a no-op.
     */
    private static QMUILogDelegate sDelegete;

    public interface QMUILogDelegate
    {
        void d(String tag, String message, Object... args);

        void e(String tag, String message, Object... args);

        void i(String tag, String message, Object... args);

        void w(String tag, String message, Object... args);

        void printErrStackTrace(String tag, Throwable tr, String format, Object... args);
    }

    /**
     * Replaces the delegate for all later calls; passing null turns logging off.
     */
    public static void setDelegete(QMUILogDelegate delegete)
    {
        QMUILog.sDelegete = delegete;
    }

    public static void d(String tag, String message, Object... args)
    {
        if (sDelegete != null)
        {
            sDelegete.d(tag, message, args);
        }
    }

    public static void e(String tag, String message, Object... args)
    {
        if (sDelegete != null)
        {
            sDelegete.e(tag, message, args);
        }
    }

    public static void i(String tag, String message, Object... args)
    {
        if (sDelegete != null)
        {
            sDelegete.i(tag, message, args);
        }
    }

    public static void w(String tag, String message, Object... args)
    {
        if (sDelegete != null)
        {
            sDelegete.w(tag, message, args);
        }
    }

    /**
     * The throwable, format and args go to the delegate as given; how the stack trace is rendered
     * is up to the delegate.
     */
    public static void printErrStackTrace(String tag, Throwable tr, String format, Object... args)
    {
        if (sDelegete != null)
        {
            sDelegete.printErrStackTrace(tag, tr, format, args);
        }
    }
}
