/*
 * Appends each uncaught exception, with the time and thread name, to crash.log in the app's files
 * directory. It then passes the exception on to the handler that was the default when this one was
 * built.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final Context context;
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // This is captured at construction, so the object must be built before it is installed as
        // the default handler; built afterwards, it would pass every error to itself.
        this.previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        try (PrintWriter out = new PrintWriter(new FileWriter(new File(context.getFilesDir(), "crash.log"), true))) {
            out.println(new Date() + " thread " + thread.getName());
            error.printStackTrace(out);
            out.println();
        } catch (IOException e) {
            Log.e("CrashHandler", "could not write crash.log", e);
        }
        // The error is passed on even when writing the log fails; with no earlier handler,
        // handling stops here.
        if (previous != null)
            previous.uncaughtException(thread, error);
    }
}
