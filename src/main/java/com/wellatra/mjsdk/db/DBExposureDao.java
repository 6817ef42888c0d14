/*
 * Data access for the ad exposure table. insert stores an exposure unless one with the same
 * exp_info text is already present, query reads all rows into ExposureInfo objects, delete empties
 * the table, and getUploadJson lists the stored exp_info strings for upload. The duplicate check
 * and the write use separate openReadable and openWritable calls on the shared DatabaseHelper.
 */
package com.wellatra.mjsdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.wellatra.mjsdk.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @desc
 * 广告曝光信息记录数据表
 **/
public class DBExposureDao implements Dao<ExposureInfo>{

    private DatabaseHelper dbHelper;

    public DBExposureDao(Context context){
        dbHelper = DatabaseHelper.getInstance(context);
    }


    @Override
    public boolean insert(HashMap<String, Object> params) {

        if(params == null || params.size() == 0){
            return false;
        }

        if(existsExposure((String)params.get("exp_info"))){
            //如果已经存在，则不再入库
            return false;
        }



        SQLiteDatabase db = dbHelper.openWritable();

        if(db == null){
            return false;
        }

        // Five keys go into the values; time and result_info, which query reads back, are not set
        // here.
        ContentValues contentValues = new ContentValues(6);
        contentValues.put("app_key",(String)params.get("app_key"));
        contentValues.put("package_name",(String)params.get("package_name"));
        contentValues.put("ad_id",(String)params.get("ad_id"));
        contentValues.put("exp_base",(String)params.get("exp_base"));
        contentValues.put("exp_info",(String)params.get("exp_info"));

        long insertedId = db.insert("table_exposure",null,contentValues);

        Logger.debug("insert into exposure  db row id= " + insertedId);

        // true here means the map was non-empty, exp_info was new and a writable database was
        // obtained; insertedId is only logged.
        return true;
    }

    @Override
    public boolean delete(String[] params) {

        SQLiteDatabase db = dbHelper.openWritable();
        if(db == null){
            return false;
        }

        // A null where clause removes every row; true means at least one row was removed.
        int count  = db.delete("table_exposure",null,null);

        if(count > 0){
            Logger.debug("delete exposure success "+count);
        }else {
            Logger.debug("no exposure info to delete");
        }
        return count > 0;

    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean update(HashMap params) {
        //不能更新
        return false;
    }

    @Override
    public List<ExposureInfo> query(String[] params) {

        List<ExposureInfo> list = new ArrayList<>();

        // params is not used. exp_info fills exposure, exp_base fills exposureBase and result_info
        // fills responseJson, and an empty table gives an empty list.
        SQLiteDatabase sqLiteDatabase = dbHelper.openReadable();
        Cursor cursor = sqLiteDatabase.query("table_exposure",
                null,null,null,null,null,null);
        if(cursor != null && cursor.getCount() > 0){
            cursor.moveToFirst();
            while(!cursor.isAfterLast()){
                String appKey = cursor.getString(cursor.getColumnIndex("app_key"));
                String adId = cursor.getString(cursor.getColumnIndex("ad_id"));
                String time = cursor.getString(cursor.getColumnIndex("time"));
                String reponse = cursor.getString(cursor.getColumnIndex("result_info"));
                String expInfo = cursor.getString(cursor.getColumnIndex("exp_info"));
                String expBase = cursor.getString(cursor.getColumnIndex("exp_base"));
                String packageName = cursor.getString(cursor.getColumnIndex("package_name"));

                ExposureInfo exposureInfo = new ExposureInfo();
                exposureInfo.adID = adId;
                exposureInfo.appKey = appKey;
                exposureInfo.packageName = packageName;
                exposureInfo.responseJson = reponse;
                exposureInfo.time = time;
                exposureInfo.exposureBase = expBase;
                exposureInfo.exposure = expInfo;

                list.add(exposureInfo);
                cursor.moveToNext();
            }
        }

        if(cursor != null){
            cursor.close();
        }

        return list;
    }

    @Override
    public String getUploadJson(Context context) {


        // Returns null for an empty table. Each exp_info is added as a JSON string, not parsed, so
        // rows "a" and "b" produce {"data":["a","b"]}.
        List<ExposureInfo> list = query(null);
        if(list.size() == 0){
            return  null;
        }

        JSONObject result = new JSONObject();
        JSONArray errorInfoArray = new JSONArray();

        try {
            int size = list.size();

            for(int i = 0; i < size; i++){
                ExposureInfo exposureInfo = list.get(i);
                errorInfoArray.put(exposureInfo.exposure);

            }

            result.accumulate("data",errorInfoArray);
            String jsonStr = result.toString();
            Logger.debug("json:" + jsonStr);

            return jsonStr;

        }catch (JSONException e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * true when the lookup cursor has at least one row. A null exp_info becomes the text "null"
     * through String.valueOf, which a stored SQL NULL does not equal, so null entries are never
     * seen as duplicates.
     */
    private boolean existsExposure(String expInfo){
        SQLiteDatabase db = dbHelper.openReadable();

        Cursor cursor = db.query("table_exposure", new String[] {"exp_info"}, "exp_info= ?",
                new String[] { String.valueOf(expInfo) }, null, null, null, null);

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
