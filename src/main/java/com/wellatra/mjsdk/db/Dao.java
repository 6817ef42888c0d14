/*
 * Contract for table DAOs: insert and update take column-keyed maps, while delete and query take
 * string arguments.
 */
package com.wellatra.mjsdk.db;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

public interface Dao<T> {
    boolean insert(HashMap<String, Object> data);

    boolean delete(String[] args);

    boolean update(HashMap<String, Object> data);

    List<T> query(String[] args);

    String getUploadJson(Context context);
}
