/*
 * Exposes the SDK's SQLite tables table_error, table_exposure and table_share through content URIs
 * under one authority, so other components can read, add and delete rows through a
 * ContentResolver. Each call matches the URI with the static UriMatcher, picks the table and goes
 * through the shared DatabaseHelper instance. Inserts into exposure and share first run a query to
 * skip duplicates, and every successful insert notifies observers of the new row's URI. Only the
 * directory form of each URI is served by query, insert, bulkInsert and delete; item forms are
 * recognized only by getType.
 */
package com.wellatra.mjsdk.db;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.wellatra.mjsdk.utils.Logger;

import java.io.File;

/**
 * @desc
 * 为本sdk app提供内容分享的ContentProvider
 **/
public class DBContentProvider extends ContentProvider{

    private static final String AUTHORITY = "com.wellatra.mjsdk.provider";
    private static final String SCHEME = "content://";

    /**
     * Codes come in item/dir pairs per table. The item code matches a URI with one extra path
     * segment, such as table_error/5, and the dir code matches the bare table path.
     */
    private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);



    private static final int MATCH_ERROR_ITEM = 0;
    private static final int MATCH_ERROR_DIR = 1;
    private static final int MATCH_EXPOSURE_ITEM = 2;
    private static final int MATCH_EXPOSURE_DIR = 3;
    private static final int MATCH_SHARE_ITEM = 4;
    private static final int MATCH_SHARE_DIR = 5;

    /**
     * all table ar their urls
     */
    public static final Uri ERROR_URI = Uri.parse(SCHEME + AUTHORITY + File.separator + "table_error");
    public static final Uri EXPOSURE_URI = Uri.parse(SCHEME + AUTHORITY + File.separator + "table_exposure");
    public static final Uri SHARE_URI = Uri.parse(SCHEME + AUTHORITY + File.separator + "table_share");


    static {
        uriMatcher.addURI(AUTHORITY, "table_error/*", MATCH_ERROR_ITEM);
        uriMatcher.addURI(AUTHORITY, "table_error", MATCH_ERROR_DIR);

        uriMatcher.addURI(AUTHORITY, "table_exposure/*", MATCH_EXPOSURE_ITEM);
        uriMatcher.addURI(AUTHORITY, "table_exposure", MATCH_EXPOSURE_DIR);

        uriMatcher.addURI(AUTHORITY, "table_share/*", MATCH_SHARE_ITEM);
        uriMatcher.addURI(AUTHORITY, "table_share", MATCH_SHARE_DIR);
    }

    private DatabaseHelper dbHelper;

    @Override
    public boolean onCreate() {
        // Opening here makes the first database open happen at provider start instead of on the
        // first call.
        dbHelper = DatabaseHelper.getInstance(getContext());
        dbHelper.openReadable();
        return false;
    }

    @Nullable
    @Override
    public String getType(Uri uri) {

        // The result is a cursor MIME type: for example vnd.android.cursor.dir/table_error for the
        // bare table URI and vnd.android.cursor.item/table_error for table_error/5.
        switch (uriMatcher.match(uri)) {
            case MATCH_ERROR_ITEM:
                return ContentResolver.CURSOR_ITEM_BASE_TYPE + "/table_error";
            case MATCH_ERROR_DIR:
                return ContentResolver.CURSOR_DIR_BASE_TYPE + "/table_error";
            case MATCH_EXPOSURE_ITEM:
                return ContentResolver.CURSOR_ITEM_BASE_TYPE + "/table_exposure";
            case MATCH_EXPOSURE_DIR:
                return ContentResolver.CURSOR_DIR_BASE_TYPE + "/table_exposure";
            case MATCH_SHARE_ITEM:
                return ContentResolver.CURSOR_ITEM_BASE_TYPE + "/table_share";
            case MATCH_SHARE_DIR:
                return ContentResolver.CURSOR_DIR_BASE_TYPE + "/table_share";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Nullable
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        // A null database yields a null cursor; a database that is not open falls through the
        // break to the final null return.
        SQLiteDatabase db = dbHelper.openReadable();
        if (db == null){
            return null;
        }

        switch (uriMatcher.match(uri)) {
            // Every row and column of the error table is returned, whatever projection or
            // selection the caller passed.
            case MATCH_ERROR_DIR:


                if (db.isOpen()) {
                    return db.query("table_error", null,
                            null, null, null, null, null);
                }
                break;
            case MATCH_EXPOSURE_DIR:

                if(db.isOpen()){
                    return db.query("table_exposure",projection,selection,selectionArgs,null,null,null);
                }

                break;
            case MATCH_SHARE_DIR:

                return db.query("table_share", projection, selection, selectionArgs, null, null, null);

            default:
                throw new IllegalArgumentException("uri不匹配：" + uri);
        }
        return null;
    }


    @Nullable
    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {

        Uri result = null;
        Cursor c = null;
        switch (uriMatcher.match(uri)) {
            case MATCH_ERROR_DIR:
                result = insertInto(uri, contentValues, "table_error");
                break;
            // Exposure rows are kept unique by exp_info, and share rows by the app_key and ad_id
            // pair. When the lookup cursor has any row, the cursor is closed, nothing is inserted
            // and null is returned.
            case MATCH_EXPOSURE_DIR:
                 c = query(uri, new String[]{"exp_info"},
                        "exp_info= ?",
                        new String[]{contentValues.getAsString("exp_info")}, null);

                if (c == null || c.getCount() <= 0) {
                    if (c != null) c.close();
                    result = insertInto(uri, contentValues, "table_exposure");
                }else{
                    c.close();
                }
                break;
            case MATCH_SHARE_DIR:
                c = query(uri, new String[]{"app_key", "ad_id", "time"},
                        "app_key= ? and ad_id=?",
                        new String[]{contentValues.getAsString("app_key"),
                                contentValues.getAsString("ad_id")}, null);

                if (c == null || c.getCount() <= 0) {
                    if (c != null) c.close();
                    result = insertInto(uri, contentValues, "table_share");
                }else{
                    c.close();
                }
                break;
            default:
                throw new IllegalArgumentException(uriMatcher.match(uri) + "-uri不匹配：" + uri);
        }

        return result;
    }

    /**
     * Opens a writable database and delegates to insertRow, which is shared with bulkInsert so
     * both paths log and notify the same way.
     */
    @Nullable
    private Uri insertInto(Uri uri, ContentValues contentValues, String tableName) {
        SQLiteDatabase database = dbHelper.openWritable();
        return insertRow(uri, contentValues, database, tableName);

    }

    @Nullable
    private Uri insertRow(Uri uri, ContentValues contentValues, SQLiteDatabase database, String tableName) {
        if(database == null){
            return null;
        }

        if (database.isOpen()) {
            long insertedId = database.insert(tableName, null, contentValues);
            Logger.debug("provider insert into " + tableName + " row id= " + insertedId);
            if (insertedId > 0) {
                Uri result = ContentUris.withAppendedId(uri, insertedId);
                if (result != null) {
                    notifyUriChanged(result);
                }
                return result;
            }
        }
        return null;

    }
    /**
     * All rows are written in one transaction on one connection, so they commit together. A row
     * that insertRow cannot store is skipped. The returned count is values.length, for example 3
     * for three values, even if one of them was not stored.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {

        String tabName = "";
        switch (uriMatcher.match(uri)) {
            case MATCH_ERROR_DIR:
                tabName = "table_error";
                break;
            case MATCH_EXPOSURE_DIR:
                tabName = "table_exposure";
                break;
            case MATCH_SHARE_DIR:
                tabName = "table_share";
                break;

            default:
                throw new IllegalArgumentException(uriMatcher.match(uri) + "-uri不匹配：" + uri);
        }

        final int number = values.length;
        SQLiteDatabase db = dbHelper.openWritable();
        db.beginTransaction();

        try{
            for(int i = 0; i < number; i++){
                insertRow(uri,values[i],db,tabName);
            }

            // Without setTransactionSuccessful, endTransaction in the finally block rolls
            // everything back, which is what happens if an exception escapes the loop.
            db.setTransactionSuccessful();
        }finally {
            db.endTransaction();
        }

        return number;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        int result = 0;
        SQLiteDatabase db = dbHelper.openWritable();
        if(db == null){
            return result;
        }

        // selection and selectionArgs are passed straight to SQLite, so a null selection clears
        // the whole table. The result is the number of rows removed, or 0 when the database is
        // null or closed.
        switch (uriMatcher.match(uri)) {
            case MATCH_ERROR_DIR:
                if (db.isOpen()) {
                    result = db.delete("table_error", selection, selectionArgs);
                }
                break;

            case MATCH_EXPOSURE_DIR:
                if (db.isOpen()) {
                    result = db.delete("table_exposure", selection, selectionArgs);
                }
                break;
            case MATCH_SHARE_DIR:
                if (db.isOpen()) {
                    result = db.delete("table_share", selection, selectionArgs);
                    Logger.debug("delete shared ad count = " + result);
                }
                break;
                default:
                    throw new IllegalArgumentException("uri不匹配：" + uri);
        }
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {

        // Updates are not supported; every call reports zero rows changed.
        return 0;
    }

    private void notifyUriChanged(Uri uri) {
        // getContext can be null before the provider is attached, and notification is skipped in
        // that case.
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }
}
