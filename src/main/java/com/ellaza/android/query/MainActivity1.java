/*
 * Activity with no layout that, as soon as it is created, sends a normal keyword search for petrol
 * stations around a fixed point. userNearby() is called on the request before it runs. Whatever
 * response reaches the listener is printed to standard output.
 */
package com.ellaza.android.query;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;

import com.ellaza.android.query.bean.request.NormalQueryRequest;
import com.ellaza.android.query.bean.response.QueryResponse;

/**
 * desc:普通查询
 *
 */
public class MainActivity1 extends Activity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        normalQuery();
    }

    private void normalQuery(){
        NormalQueryRequest req = new NormalQueryRequest(this);
        req.setCity("110000");
        req.setKeywords("加油站");
        req.setLocation(new Point(11644172,3988293));
        req.setPageSize(10);
        req.userNearby();
        req.setQueryListener(new QueryListener() {
            @Override
            public void onResult(QueryResponse obj) {
                System.out.println("onResult执行了");
                System.out.println(obj);
            }
        });
        req.execute();
    }
    private void nearbyQuery(){
    }
}
