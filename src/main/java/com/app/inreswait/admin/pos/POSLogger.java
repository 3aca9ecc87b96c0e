/*
 * Appends each POS request and its reply, stamped with the current time, to a file in the app's
 * private files directory.
 */
package com.app.inreswait.admin.pos;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * Keeps every exchange with the POS in a log file of the app, where it can be read back.
 */
public class POSLogger {
    public static final String LOG_FILE = "pos_log.txt";
    private final Context mContext;

    public POSLogger(Context context) {
        mContext = context;
    }

    public void storeLogs(String request, String response) {
        // The lock is on the class, not the instance, so separate POSLogger objects never
        // interleave their writes to the one file.
        synchronized (POSLogger.class) {
            try (FileWriter writer = new FileWriter(new File(mContext.getFilesDir(), LOG_FILE), true)) {
                writer.write(new Date() + "\nREQUEST: " + request + "\nRESPONSE: " + response + "\n\n");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
