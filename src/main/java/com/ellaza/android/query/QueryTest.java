/*
 * Android test case. Only test() carries the JUnit 3 test prefix, and it prints the base query
 * URL.
 */
package com.ellaza.android.query;

import android.test.AndroidTestCase;

public class QueryTest extends AndroidTestCase{
    public void query(){
    }
    public void queryNormal(){
    }
    public void test(){
        System.out.println(GlobalConfig.BASE_QUERY_URL);
    }
}
