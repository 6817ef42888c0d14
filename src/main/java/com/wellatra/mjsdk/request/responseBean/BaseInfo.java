package com.wellatra.mjsdk.request.responseBean;

import java.io.Serializable;

/**
 * 响应基本字段
 */

class BaseInfo implements Serializable
{
}
