/*
 * Common stored fields, serializable, that ErrorInfo and ExposureInfo extend.
 */
package com.wellatra.mjsdk.db;

import java.io.Serializable;

/**
 * @desc
 * 数据库存储相关基本信息类
 **/
public class BaseInfo implements Serializable{

    public String appKey;
    public String time;
    public String packageName;

}
