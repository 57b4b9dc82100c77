/*
 * Base of typed search responses, parameterised by the request type, carrying the status, message
 * and data type.
 */
package com.ellaza.android.query.bean.response;

import com.ellaza.android.query.bean.request.QueryRequest;

/**
 * 检索结果的基类：服务端的状态码、状态信息与数据类型，以及发起检索的请求
 */
public abstract class QueryResponse<R extends QueryRequest> {
    /**
     * 状态码（在线时由服务端给出，离线时为检索引擎的错误码）
     */
    private int status;
    /**
     * 状态信息
     */
    private String info;
    /**
     * 数据类型：1 纠错，3 城市，4 纠错或城市，8/9 当前区县，16 建议城市，17 纠错或建议城市，其他为普通结果
     */
    private int dataType;
    /**
     * transient keeps it out of Java serialization; only setCurrentRequest fills it.
     */
    private transient R currentRequest;

    /**
     * The accessors are named statusCode and statusInfo over the fields status and info; info and
     * dataType have no setters here.
     */
    public int getStatusCode() {
        return status;
    }

    public void setStatusCode(int status) {
        this.status = status;
    }

    public String getStatusInfo() {
        return info;
    }

    public int getDataType() {
        return dataType;
    }

    public R getCurrentRequest() {
        return currentRequest;
    }

    public void setCurrentRequest(R currentRequest) {
        this.currentRequest = currentRequest;
    }
}
