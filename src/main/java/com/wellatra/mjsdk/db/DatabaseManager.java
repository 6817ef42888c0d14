/*
 * Shares one writable database from the helper given to init. It counts open and close calls so
 * that the connection closes only when its last user closes it. init must run before getInstance,
 * which otherwise throws IllegalStateException.
 */
package com.wellatra.mjsdk.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 对数据库连接进行引用计数，并同步访问。
 */
public class DatabaseManager {
    private static DatabaseManager instance;
    private AtomicInteger refCount = new AtomicInteger();

    private static SQLiteOpenHelper openHelper;
    private SQLiteDatabase database;

    /**
     * Only the first call stores a helper; later calls, even with a different helper, are ignored.
     */
    public static synchronized void init(SQLiteOpenHelper openHelper) {
        if (instance == null) {
            instance = new DatabaseManager();
            DatabaseManager.openHelper = openHelper;
        }
    }

    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException(DatabaseManager.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }
        return instance;
    }

    public synchronized SQLiteDatabase openDatabase() {
        if (refCount.incrementAndGet() == 1) {
            // Opening new database
            database = openHelper.getWritableDatabase();
        }
        return database;
    }

    /**
     * Each call must match an earlier openDatabase.
     */
    public synchronized void closeDatabase() {
        if (refCount.decrementAndGet() == 0) {
            // Closing database
            database.close();
        }
    }
}
