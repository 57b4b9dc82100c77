package com.ellaza.android.query.bean;

/**
 * 车载远程服务响应类
 */
public class CartopicBrandObj {
}
