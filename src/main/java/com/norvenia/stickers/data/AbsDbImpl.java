/*
 * Base SQLite helper for the app's databases at schema version 5. It opens the writable database
 * while it is being built, and if that fails it kills the other processes running under the app's
 * uid and tries once more. Subclasses build their schema with runCreateScript, which feeds a SQL
 * asset file to the database one semicolon-terminated statement at a time. On a downgrade it calls
 * the subclass's onCreate, so the subclass decides how much gets rebuilt.
 */
package com.norvenia.stickers.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.norvenia.stickers.utils.AnalyticsHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

public abstract class AbsDbImpl extends SQLiteOpenHelper {
    protected final Context context;

    public AbsDbImpl(Context context, String db_name) {
        // Version 5 is the number that SQLiteOpenHelper compares against the stored version to
        // choose onCreate, onUpgrade or onDowngrade.
        super(context, db_name, null, 5);
        this.context = context;
        try {
            // open the database right away so a lock shows up here
            super.getWritableDatabase();
        } catch (Throwable e) {
            Log.i("AbsDbImpl", "Database is locked, trying to kill any zombie processes.", e);
            AnalyticsHelper.logExceptionEvent(this.context, "Database is locked, trying to kill any zombie processes: " + e.getMessage());
            // The retry is not guarded: if the database still cannot be opened, the exception
            // leaves the constructor and no helper is created.
            killZombieProcesses();
            super.getWritableDatabase();
        }
    }

    /**
     * These are the column positions of PID and USER in the ps header. They are found on the first
     * scan and kept in static fields, so every helper instance in the process shares them.
     */
    static int pidIndex = -1;
    static int userIndex = -1;

    private void killZombieProcesses() {
        InputStream in = null;
        InputStreamReader isr = null;
        BufferedReader reader = null;
        try {
            in = Runtime.getRuntime().exec("ps").getInputStream();
            isr = new InputStreamReader(in);
            reader = new BufferedReader(isr, 2048);
            String line = reader.readLine();
            // Each whitespace-separated header token gets a zero-based position. For example,
            // "USER PID PPID ..." gives userIndex 0 and pidIndex 1. If either column is absent,
            // its index stays -1, indexing a row then throws, and the catch below ends the scan.
            if (pidIndex == -1 || userIndex == -1) {
                StringTokenizer tokiner = new StringTokenizer(line);
                int number = 0;
                String token;
                while (tokiner.hasMoreTokens()) {
                    token = tokiner.nextToken();
                    if ("PID".equalsIgnoreCase(token)) pidIndex = number;
                    else if ("USER".equalsIgnoreCase(token)) userIndex = number;
                    number++;
                }
            }
            int myPid = android.os.Process.myPid();
            int myUid = android.os.Process.myUid();
            while ((line = reader.readLine()) != null) {
                String[] split = line.split("\\s+");
                if (split.length > pidIndex && split.length > userIndex) {
                    // A row is killed only when all three checks pass: its user name resolves to
                    // this app's uid, its last column is not the ps command run above, and its pid
                    // is not the current process.
                    if (android.os.Process.getUidForName(split[userIndex]) == myUid
                            && !"ps".equalsIgnoreCase(split[split.length - 1])) {
                        int pid = Integer.parseInt(split[pidIndex]);
                        if (pid != myPid) android.os.Process.killProcess(pid);
                    }
                }
            }
        } catch (Throwable e) {
            Log.i("AbsDbImpl", "Finding zombie processes throws", e);
            AnalyticsHelper.logExceptionEvent(context, "Finding zombie processes throws");
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            if (isr != null) {
                try {
                    isr.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    /**
     * Reads the asset line by line. Empty lines and lines starting with "--" are skipped, and the
     * rest are joined until a line ending in ";" closes a statement; for example, "CREATE TABLE t
     * (" followed by "a INT);" runs as one execSQL. A failing statement is logged with its last
     * line and skipped, so later statements still run. Text left after the last ";" runs at end of
     * file. Open and read errors are logged, not thrown.
     */
    protected final void runCreateScript(SQLiteDatabase db, String filename) {
        try {
            InputStream is = context.getAssets().open(filename);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line;
            do {
                StringBuilder sql = new StringBuilder(1000);
                do {
                    line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    if (!TextUtils.isEmpty(line) && !line.startsWith("--")) {
                        sql.append(line).append("\n");
                    }
                } while (!line.endsWith(";"));

                try {
                    String statement = sql.toString();
                    if (!TextUtils.isEmpty(statement)) {
                        db.execSQL(statement);
                    }
                } catch (Throwable e) {
                    Log.e("AbsDbImpl", line, e);
                }
            } while (line != null);

            is.close();
        } catch (IOException e) {
            Log.e("AbsDbImpl", "runCreateScript", e);
        }
    }
}
