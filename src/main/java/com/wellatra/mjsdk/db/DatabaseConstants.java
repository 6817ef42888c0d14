/*
 * Defines where the SDK's SQLite file lives, its schema version, and the table and column names.
 * These names are shared by the DDL strings and by the column-keyed maps passed to Dao.insert.
 * Each CREATE statement joins the prefix, table name and paren constants and uses IF NOT EXISTS,
 * so running it against an existing table does nothing. DatabaseHelper.onCreate executes all three
 * statements.
 */
package com.wellatra.mjsdk.db;

import com.wellatra.mjsdk.utils.ImageCache;

import java.io.File;

public final class DatabaseConstants {
    /**
     * The database sits in a "db" folder under the SDK directory from ImageCache, not in the app's
     * default database folder. For that reason DatabaseHelper creates this folder before each
     * open.
     */
    public static final String DB_DIR = ImageCache.getSdkDir() + "/" + "db";
    private static final String DB_FILE_NAME = "mj_sdk.db3";
    public static final String DB_PATH = DB_DIR + File.separator + DB_FILE_NAME;

    /**
     * DatabaseHelper.onUpgrade has an empty body, so raising this number changes no existing
     * table.
     */
    public static final int DB_VERSION = 1;

    /*------- db table ------*/
    public static final String TABLE_ERROR = "table_error";
    public static final String TABLE_EXPOSURE = "table_exposure";
    public static final String TABLE_SHARE = "table_share";
    /*-------table sql -------*/
    public static final String CREATE_TABLE_PREFIX = "CREATE TABLE IF NOT EXISTS ";
    public static final String OPEN_PAREN = "(";
    public static final String CLOSE_PAREN_SEMI = ");";
    /*------- table column ------*/
    public static final String COLUMN_ID = "ID";
    public static final String COLUMN_APP_KEY = "app_key";
    public static final String COLUMN_PACKAGE_NAME = "package_name";
    public static final String COLUMN_TIME = "time";
    public static final String COLUMN_TIME_MM = "time_mm";
    public static final String COLUMN_ERROR_NUM = "error_num";
    public static final String COLUMN_ERROR_MSG = "error_msg";
    public static final String COLUMN_AD_LOCATION_ID = "ad_location_id";
    public static final String COLUMN_ERROR_INFO = "error_info";
    public static final String COLUMN_REQUEST_INFO = "request_info";
    public static final String COLUMN_AD_ID = "ad_id";
    public static final String COLUMN_EXP_BASE = "exp_base";
    public static final String COLUMN_EXP_INFO = "exp_info";
    public static final String COLUMN_COUNT = "count";
    public static final String COLUMN_RESULT_INFO = "result_info";
    public static final String COLUMN_RESERVE = "reserve";
    public static final String COLUMN_RESERVE2 = "reserve2";

    /**
     * Columns an insert leaves out take these defaults: ID is assigned automatically, error_num
     * becomes 100, and time records the local time of insertion.
     */
    public static final String SQL_CREATE_TABLE_ERROR = CREATE_TABLE_PREFIX + TABLE_ERROR + OPEN_PAREN
            //主键ID，自增
            + COLUMN_ID + " INTEGER primary key autoincrement "
            //app key
            + "," + COLUMN_APP_KEY + " TEXT DEFAULT NULL "
            //package name
            + "," + COLUMN_PACKAGE_NAME + " TEXT DEFAULT NULL "
            //广告位id
            + "," + COLUMN_AD_LOCATION_ID + " TEXT DEFAULT NULL "
            //request info
            + "," + COLUMN_REQUEST_INFO + " TEXT DEFAULT NULL "
            //错误码，默认100
            + "," + COLUMN_ERROR_NUM + " INTEGER DEFAULT 100 "
            //错误信息
            + "," + COLUMN_ERROR_MSG + " TEXT DEFAULT NULL "
            //response info
            + "," + COLUMN_ERROR_INFO + " TEXT DEFAULT NULL "
            //创建时间
            + "," + COLUMN_TIME + " DATETIME DEFAULT (datetime(CURRENT_TIMESTAMP,'localtime')) "
            //保留字段1
            + "," + COLUMN_RESERVE + " TEXT DEFAULT NULL "
            //保留字段2
            + "," + COLUMN_RESERVE2 + " TEXT DEFAULT NULL"
            + CLOSE_PAREN_SEMI;

    /**
     * In the exposure table, count starts at 1 for each new row. exp_base and exp_info hold the
     * two parts that AdRecordUtils.logExposure cuts from the exposure URL.
     */
    public static final String SQL_CREATE_TABLE_EXPOSURE = CREATE_TABLE_PREFIX + TABLE_EXPOSURE + OPEN_PAREN
            //主键ID，自增
            + COLUMN_ID + " INTEGER primary key autoincrement "
            //app key
            + "," + COLUMN_APP_KEY + " TEXT DEFAULT NULL "
            //package name
            + "," + COLUMN_PACKAGE_NAME + " TEXT DEFAULT NULL "
            //exposure 发送base url
            + "," + COLUMN_EXP_BASE + " TEXT DEFAULT NULL "
            //exposure 参数
            + "," + COLUMN_EXP_INFO + " TEXT DEFAULT NULL "
            //导致曝光日志产生的广告 id
            + "," + COLUMN_AD_ID + " TEXT DEFAULT NULL "
            + "," + COLUMN_RESULT_INFO + " TEXT DEFAULT NULL "
            + "," + COLUMN_COUNT + " INTEGER DEFAULT 1"
            //创建时间
            + "," + COLUMN_TIME + " DATETIME DEFAULT (datetime(CURRENT_TIMESTAMP,'localtime')) "
            //保留字段1
            + "," + COLUMN_RESERVE + " TEXT DEFAULT NULL"
            //保留字段2
            + "," + COLUMN_RESERVE2 + " TEXT DEFAULT NULL"
            + CLOSE_PAREN_SEMI;

    /**
     * The share table keeps an integer time_mm, which defaults to 0, beside the local-time time
     * column.
     */
    public static final String SQL_CREATE_TABLE_SHARE = CREATE_TABLE_PREFIX + TABLE_SHARE + OPEN_PAREN
            //主键ID，自增
            + COLUMN_ID + " INTEGER primary key autoincrement "
            //app key
            + "," + COLUMN_APP_KEY + " TEXT DEFAULT NULL "
            //package name
            + "," + COLUMN_PACKAGE_NAME + " TEXT DEFAULT NULL "
            //share 对应的廣告 id
            + "," + COLUMN_AD_ID + " TEXT DEFAULT NULL "
            + "," + COLUMN_TIME_MM + " INTEGER DEFAULT 0 "
            //创建时间
            + "," + COLUMN_TIME + " DATETIME DEFAULT (datetime(CURRENT_TIMESTAMP,'localtime')) "
            //保留字段1
            + "," + COLUMN_RESERVE + " TEXT DEFAULT NULL"
            //保留字段2
            + "," + COLUMN_RESERVE2 + " TEXT DEFAULT NULL"
            + CLOSE_PAREN_SEMI;

}
