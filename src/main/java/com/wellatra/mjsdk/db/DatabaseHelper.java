/*
 * Opens the SDK's SQLite file at DatabaseConstants.DB_PATH through one process-wide helper and
 * creates the three tables on first open. getInstance builds a new helper whenever the file has
 * vanished from disk, after closing the old shared connection. openWritable and closeDatabase
 * share one reference-counted writable connection, so each open must be paired with one close;
 * openReadable does not touch the count.
 */
package com.wellatra.mjsdk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.wellatra.mjsdk.request.StorageFiles;
import com.wellatra.mjsdk.utils.Logger;

import java.util.concurrent.atomic.AtomicInteger;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static volatile DatabaseHelper instance;
    private AtomicInteger refCount = new AtomicInteger();

    private SQLiteDatabase database;

    /**
     * Double-checked under the class lock on the volatile field. Keeping only the application
     * context stops the singleton from holding an Activity.
     */
    public static DatabaseHelper getInstance(Context context) {
        if (instance != null && !StorageFiles.isExistingFile(DatabaseConstants.DB_PATH)) {
            instance.resetConnection();
        }

        if (null == instance || (instance != null && !StorageFiles.isExistingFile(DatabaseConstants.DB_PATH))) {
            synchronized (DatabaseHelper.class) {
                if (null == instance || (instance != null && !StorageFiles.isExistingFile(DatabaseConstants.DB_PATH))) {
                    instance = new DatabaseHelper(context.getApplicationContext(), DatabaseConstants.DB_PATH, null, DatabaseConstants.DB_VERSION);
                }
            }
        }

        return instance;
    }

    private DatabaseHelper(Context context, String name,
                           SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DatabaseConstants.SQL_CREATE_TABLE_ERROR);
        db.execSQL(DatabaseConstants.SQL_CREATE_TABLE_EXPOSURE);
        db.execSQL(DatabaseConstants.SQL_CREATE_TABLE_SHARE);
        Logger.log("db create success !");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public synchronized SQLiteDatabase openReadable() {
        // The path points into an SDK folder rather than the default database folder, so the
        // folder is created first.
        StorageFiles.ensureDir(DatabaseConstants.DB_DIR);
        return getReadableDatabase();
    }

    public synchronized SQLiteDatabase openWritable() {
        StorageFiles.ensureDir(DatabaseConstants.DB_DIR);

        // Only the first of overlapping callers opens the connection. For example, two opens and
        // one close leave it open until the second close brings the count to 0.
        if (refCount.incrementAndGet() == 1) {
            // Opening new database
            database = getWritableDatabase();
        }
        return database;
    }

    /**
     * Resetting the count to 0 lets the next openWritable open a fresh connection.
     */
    private void resetConnection() {
        if (database != null) {
            database.close();
            database = null;
            refCount.set(0);
        }
    }

    public synchronized void closeDatabase() {
        if (refCount.decrementAndGet() == 0) {
            // Closing database
            database.close();
        }
    }

}
