package com.wellatra.mjsdk.db;

/**
 * @desc
 * 广告曝光数据表的bean
 **/
public class ExposureInfo extends BaseInfo {

    /**
     * Filled from the ad_id, exp_base and exp_info columns by DBExposureDao.query.
     */
    public String adID;

    public String exposureBase;

    /**
     * 保存服务端response
     */
    public String responseJson;

    /**
     * 曝光信息
     */
    public String exposure;

}
