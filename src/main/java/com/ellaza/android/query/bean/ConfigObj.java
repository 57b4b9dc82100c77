package com.ellaza.android.query.bean;

/**
 * 车载远程服务首页配置查询响应抽象类
 */
public interface ConfigObj {
}
