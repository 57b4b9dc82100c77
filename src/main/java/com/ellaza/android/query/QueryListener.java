package com.ellaza.android.query;

import com.ellaza.android.query.bean.response.QueryResponse;

/**
 * 回调  (检索的接口)
 *
 */
public interface QueryListener {
    /**
     * 数据返回 
     * @param obj 联网或者离线的数据
     */
    void onResult(QueryResponse obj);
}
