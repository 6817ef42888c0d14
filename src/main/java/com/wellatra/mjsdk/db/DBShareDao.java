/*
 * Data access for the table of shared ads. insert records an app_key and ad_id pair once, and
 * query lists the ad ids stored for one app key. delete removes that app key's rows whose time_mm
 * lies before midnight of a given day. update always returns false and getUploadJson always
 * returns null.
 */
package com.wellatra.mjsdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.wellatra.mjsdk.utils.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * @desc
 * 有分享朋友圈的广告数据表
 **/
public class DBShareDao implements Dao<String> {

    private DatabaseHelper dbHelper;

    public DBShareDao(Context context) {

        dbHelper = DatabaseHelper.getInstance(context);
    }

    @Override
    public boolean insert(HashMap<String, Object> params) {

        if(params == null || params.size() == 0){
            return false;
        }

        String appKey = (String)params.get("app_key");
        String adId = (String)params.get("ad_id");

        // A pair already present makes this return false without writing, so each app_key and
        // ad_id pair is stored at most once through this method.
        if(exists(appKey,adId)){
            return false;
        }

        SQLiteDatabase db = dbHelper.openWritable();

        if(db == null){
            return false;
        }

        ContentValues values = new ContentValues(5);

        values.put("app_key",appKey);
        values.put("package_name",(String)params.get("package_name"));
        values.put("ad_id",adId);
        // time_mm is stored as given; delete later compares it against a boundary in seconds.
        values.put("time_mm",(String)params.get("time_mm"));

        long insertedId = db.insert("table_share",null,values);

        Logger.debug("insert into exposure  db row id= " + insertedId);

        return insertedId > 0;
    }

    @Override
    public boolean delete(String[] params) {

        SQLiteDatabase db = dbHelper.openWritable();
        // params[0] is the app key and params[1] a Unix time in seconds. A non-numeric params[1]
        // makes the method return false with nothing deleted.
        if(db == null || params == null){
            return false;
        }

        int count = 0;
        try {

            long time = Long.parseLong(params[1]);
            Calendar theirday = Calendar.getInstance();
            theirday.setTime(new Date(time * 1000));

            //只删除当天零点之前的记录
            theirday.set(Calendar.HOUR_OF_DAY, 0);
            theirday.set(Calendar.MINUTE, 0);
            theirday.set(Calendar.SECOND, 0);

            // Worked example with a UTC default time zone: params[1] = 90000, one day plus one
            // hour, is cut back to its midnight, 86400000 ms, so boundTime is 86400. The
            // millisecond field is already 0 because the input is whole seconds.
            long boundTime = theirday.getTimeInMillis() / 1000;

            // The boundary is a computed long concatenated into the clause, while the app key is
            // bound as an argument.
            count  = db.delete("table_share","app_key=? and "
                    +"time_mm < " + boundTime,new String[]{params[0]});

            if(count > 0){
                Logger.debug("delete shared ad success "+count);
            }else {
                Logger.debug("no shared ad to delete");
            }
        }catch (NumberFormatException e){
            return false;
        }

        return count > 0;

    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean update(HashMap params) {
        //不能更新
        return false;
    }

    /**
     * params[0] must be the app key. Only the ad_id of each matching row is collected, and no
     * matching rows give an empty list.
     */
    @Override
    public List<String> query(String[] params) {

        List<String> list = new ArrayList<>();
        SQLiteDatabase sqLiteDatabase = dbHelper.openReadable();
        Cursor cursor = sqLiteDatabase.query("table_share",
                null,"app_key=?",new String[]{params[0]},null,null,null);
        if(cursor != null && cursor.getCount() > 0){
            cursor.moveToFirst();
            while(!cursor.isAfterLast()){
                cursor.getString(cursor.getColumnIndex("app_key"));
                String adid = cursor.getString(cursor.getColumnIndex("ad_id"));
                cursor.getString(cursor.getColumnIndex("time"));
                list.add(adid);
                cursor.moveToNext();
            }
        }

        if(null != cursor){
            cursor.close();
        }
        return list;
    }

    @Override
    public String getUploadJson(Context context) {

        return null;
    }

    /**
     * true when at least one row has both the given app key and the given ad id.
     */
    private boolean exists(String appkey, String adId){
        SQLiteDatabase db = dbHelper.openReadable();

        Cursor cursor = db.query("table_share", new String[] {"app_key",
                        "ad_id", "time"},
                "app_key= ? and "+
                        "ad_id=?",
                new String[] { appkey, adId}, null, null, null);

        int cnt = 0;
        if (cursor != null) {
            cnt = cursor.getCount();
            cursor.close();
        }

        if (cnt > 0) {
            return true;
        } else {
            return false;
        }
    }
}
