/*
 * Data access for the error log table. insert stores one error from a key/value map, query reads
 * every row into ErrorInfo objects, delete empties the table, and getUploadJson builds the upload
 * payload from query's result. All of them go through the process-wide DatabaseHelper instance.
 * update is a no-op, and the String[] arguments of query and delete are not read.
 */
package com.wellatra.mjsdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.wellatra.mjsdk.utils.DeviceInfoUtils;
import com.wellatra.mjsdk.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @desc 错误信息数据表
 * databaseHandler
 **/
public class DBErrorDao implements Dao<ErrorInfo>{

    /**
     * Reads and writes table_error; getUploadJson turns all of its rows into the upload JSON.
     */
    private DatabaseHelper dbHelper;

    public DBErrorDao(Context context) {

        dbHelper = DatabaseHelper.getInstance(context);
    }

    /**
     * 插入错误日志信息
     * @param params
     * @return boolean
     */
    @Override
    public boolean insert(HashMap<String, Object> params) {
        if(params == null || params.size() == 0){
            return false;
        }

        SQLiteDatabase db = dbHelper.openWritable();
        if(db == null){
            return false;
        }

        // Only these five columns are written. The map must hold error_num as an Integer and the
        // others as Strings, or the casts throw ClassCastException; a missing key stores null.
        ContentValues contentValues = new ContentValues(5);

        contentValues.put("app_key",(String)params.get("app_key"));
        contentValues.put("package_name",(String)params.get("package_name"));
        contentValues.put("ad_location_id",(String)params.get("ad_location_id"));
        contentValues.put("error_num",(Integer) params.get("error_num"));
        contentValues.put("error_msg",(String)params.get("error_msg"));

        long insertedId = db.insert("table_error",null,contentValues);
        Logger.debug("insert into error  db row id= " + insertedId);
        // db.insert returns -1 on failure, so true means a row id was assigned.
        return insertedId > 0;
    }

    @Override
    public boolean delete(String[] params) {
        SQLiteDatabase db = dbHelper.openWritable();
        if(db == null){
            return false;
        }


        int count = 0;
        // Every row is removed regardless of params, while holding the monitor of the database
        // object. True means at least one row was removed, so an already empty table gives false.
        synchronized (db){
            count = db.delete("table_error",null,null);

        }
        if(count > 0){
            Logger.debug("delete error success "+count);
        }else {
            Logger.debug("no error info to delete");
        }
        return count > 0;

    }

    @Override
    public boolean update(HashMap params) {
        //不能更新
        return false;
    }

    /**
     * params is not used. All rows are returned in cursor order, and an empty table gives an empty
     * list, never null.
     */
    @Override
    public List<ErrorInfo> query(String[] params) {
        SQLiteDatabase sqLiteDatabase = dbHelper.openReadable();
        Cursor cursor = sqLiteDatabase.query("table_error",null,null,null,null,null,null);

        List<ErrorInfo> list = new ArrayList<>();

        // moveToFirst followed by isAfterLast walks each row once; the cursor is closed afterwards
        // whether or not it had rows.
        if(cursor != null && cursor.getCount() > 0){
            cursor.moveToFirst();
            while(!cursor.isAfterLast()){
                String appKey = cursor.getString(cursor.getColumnIndex("app_key"));
                String adLocationId = cursor.getString(cursor.getColumnIndex("ad_location_id"));
                String time = cursor.getString(cursor.getColumnIndex("time"));
                String requestJson = cursor.getString(cursor.getColumnIndex("request_info"));
                String responseJson = cursor.getString(cursor.getColumnIndex("error_info"));
                int errorCode = cursor.getInt(cursor.getColumnIndex("error_num"));
                String errorMsg = cursor.getString(cursor.getColumnIndex("error_msg"));
                String packageName = cursor.getString(cursor.getColumnIndex("package_name"));

                ErrorInfo errorInfo = new ErrorInfo();
                errorInfo.adLocation = adLocationId;
                errorInfo.appKey = appKey;
                errorInfo.packageName = packageName;
                errorInfo.errorCode = errorCode;
                errorInfo.errorMsg = errorMsg;
                errorInfo.requestJson = requestJson;
                errorInfo.responseJson = responseJson;
                errorInfo.time = time;

                list.add(errorInfo);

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

        // Returns null for an empty table or on a JSONException. Otherwise it returns one string
        // of the form {"data":[{"code":..,"desc":..,"msg":{imei, error_time, adspace_id, app_key,
        // bundle_id}}]}, with one element per row.
        List<ErrorInfo> list = query(null);
        if(list.size() == 0){
            return  null;
        }

        JSONObject result = new JSONObject();
        JSONArray errorInfoArray = new JSONArray();

        try {
            int size = list.size();

            for(int i = 0; i < size; i++){
                ErrorInfo errorInfo = list.get(i);
                JSONObject item = new JSONObject();
                JSONObject data = new JSONObject();

                // The device IMEI is looked up for each row and placed in that row's msg object,
                // beside the row's own fields.
                data.accumulate("imei",DeviceInfoUtils.getImei(context));
                data.accumulate("error_time",errorInfo.time);
                data.accumulate("adspace_id",errorInfo.adLocation);
                data.accumulate("app_key",errorInfo.appKey);
                data.accumulate("bundle_id",errorInfo.packageName);

                item.accumulate("code",errorInfo.errorCode);
                item.accumulate("desc",errorInfo.errorMsg);

                item.accumulate("msg",data);

                errorInfoArray.put(item);
            }


            result.accumulate("data",errorInfoArray);

            String jsonStr = result.toString();
            Logger.debug("error json:" + jsonStr);

            return jsonStr;

        }catch (JSONException e){
            e.printStackTrace();
            return null;
        }
    }
}
