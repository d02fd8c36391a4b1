/*
 * Routes debug logging through one static Logger chosen when the class loads: an AsyncLogger when
 * DebugConfig reports debug, otherwise a NoOpLogger that drops everything. The static log,
 * logException and format methods only forward to it. AsyncLogger turns each call into a Message
 * for its own HandlerThread, so callers never wait on I/O. That thread alone writes: strings go to
 * a log file and logcat, exception stack traces to the file and System.err, and the file is opened
 * lazily when the first message is handled.
 */
package com.baidu.appx.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class AppLog {
    /**
     * Read each time it is used, so changing it affects later log lines and the log file name
     * until the file is first opened; the thread name is fixed when the AsyncLogger is built.
     */
    public static String TAG = "BdAppX";

    protected interface Logger {
        public void log(String tag, String msg);

        public void logException(Exception e);

        public String format(Object obj);
    }

    protected static class AsyncLogger implements Logger {
        public AsyncLogger() {
            thread = new HandlerThread(TAG + " LogThread");
            thread.start();
            // The handler is bound to the new thread's looper, so handleMessage, and with it every
            // file write, runs on that one thread in the order the messages were sent.
            handler = new Handler(thread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);

                    // A message carries either a finished log line or an Exception; any other
                    // object only produces a warning.
                    if (String.class.isInstance(msg.obj)) {
                        String str = (String) msg.obj;
                        PrintStream writer = getWriter();
                        writer.println(str);
                        Log.d(TAG, str);
                    } else if (Exception.class.isInstance(msg.obj)) {
                        Exception e = (Exception) msg.obj;
                        PrintStream writer = getWriter();
                        e.printStackTrace(writer);
                        e.printStackTrace();
                    } else {
                        Log.w(TAG, "------not support error msg------");
                    }
                }
            };
        }

        @Override
        public void log(String tag, String msg) {
            // The timestamp is taken on the caller's thread, so it records when the call was made
            // rather than when the background thread writes the line.
            String content = timestamp() + tag + "  " + msg;
            Message message = handler.obtainMessage();
            message.obj = content;
            handler.sendMessage(message);
        }

        @Override
        public void logException(Exception e) {
            Message message = handler.obtainMessage();
            message.obj = e;
            handler.sendMessage(message);
        }

        @Override
        public String format(Object obj) {
            return AppLog.formatObject(obj);
        }

        private String timestamp() {
            Context context = PackageUtil.getAppContext();
            Locale fmtLocal = (context != null) ? context.getApplicationContext().getResources().getConfiguration().locale : Locale.US;
            Date now = new Date(System.currentTimeMillis());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS  ", fmtLocal);
            return sdf.format(now);
        }

        private String logFilePath() {
            String path = FileUtil.getLogDir();
            if (path == null || path.length() <= 0) {
                path = FileUtil.getExternalDir((Context) null);
            }

            if (!path.endsWith("/")) {
                path = path + "/";
            }
            path += TAG + "_Log.txt";

            Log.d(TAG, "log file path : " + path);

            return path;
        }

        private File openLogFile() {
            // Only one attempt is made: the flag is set before the file is touched, so a failed
            // open is not retried and a second call returns null.
            if (fileOpened)
                return null;

            fileOpened = true;

            File file = new File(logFilePath());
            if (!file.exists()) {
                try {
                    // If creation fails, file becomes null, the PrintStream constructor in
                    // getWriter then throws, and output falls back to System.err.
                    file.createNewFile();
                } catch (IOException e) {
                    Log.d(TAG, "cannot create log file");
                    // This only queues another message on the same handler; when that message is
                    // handled the flag is already set, so it prints to System.err instead of
                    // opening the file again.
                    AppLog.logException(e);
                    file = null;
                }
            } else {
                try {
                    // A non-appending FileWriter truncates the existing file, so each process
                    // starts with an empty log.
                    FileWriter fw = new FileWriter(file);
                    fw.write("");
                    fw.flush();
                    fw.close();
                } catch (Exception e) {
                    Log.d(TAG, "cannot clear log content");
                    AppLog.logException(e);
                }
            }

            return file;
        }

        private PrintStream getWriter() {
            if (this.writer == null && !fileOpened) {
                try {
                    this.writer = new PrintStream(openLogFile());
                } catch (Exception e) {
                    Log.d(TAG, "cannot write log");
                    AppLog.logException(e);
                    this.writer = null;
                }
            }
            // After any failure to open, writer stays null and System.err is used from then on.
            return this.writer != null ? this.writer : System.err;
        }

        private HandlerThread thread = null;
        private Handler handler = null;
        private PrintStream writer = null;
        private boolean fileOpened = false;
    }

    protected static class NoOpLogger implements Logger {

        @Override
        public void log(String tag, String msg) {
        }

        @Override
        public void logException(Exception e) {
        }

        @Override
        public String format(Object obj) {
            return "";
        }
    }

    /**
     * Picked once at class load. With DebugConfig as shown, debug is a final false, so this is the
     * NoOpLogger, format returns "" and all logging is dropped.
     */
    protected static Logger logger = DebugConfig.INSTANCE.isDebug() ? new AsyncLogger() : new NoOpLogger();

    public static void log(String tag, String msg) {
        logger.log(tag, msg);
    }

    public static void log(String msg) {
        logger.log(TAG, msg);
    }

    public static void logException(Exception e) {
        logger.logException(e);
    }

    public static void log(Object obj) {
        log(format(obj));
    }

    public static String format(Object obj) {
        return logger.format(obj);
    }

    protected static String formatObject(Object obj) {
        if (obj == null)
            return "<null object>";

        Class<?> cls = obj.getClass();
        // Only the exact Intent class gets its extras expanded; a subclass falls through to
        // toString. With one extra id=5 the suffix is " { id:5,  } ", and the trailing separator
        // is kept.
        if (cls.equals(Intent.class)) {
            Intent intent = (Intent) obj;
            StringBuilder stringResult = new StringBuilder();
            stringResult.append(intent.toString());
            Bundle extraBundle = intent.getExtras();
            if (extraBundle != null) {
                stringResult.append(" { ");
                for (String key : extraBundle.keySet()) {
                    Object value = extraBundle.get(key);
                    stringResult.append(key).append(":").append(String.valueOf(value)).append(", ");
                }
                stringResult.append(" } ");
            }

            return stringResult.toString();
        } else {
            return obj.toString();
        }
    }
}
