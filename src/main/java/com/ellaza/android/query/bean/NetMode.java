package com.ellaza.android.query.bean;

/**
 * 联网和离线查询的顺序
 *
 */
public enum NetMode {
    /**
     * 联网查询
     */
    ONLINE_FIRST,
    /**
     * 离线查询
     */
    OFFLINE_FIRST;
}
