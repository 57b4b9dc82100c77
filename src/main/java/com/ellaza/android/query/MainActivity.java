/*
 * Demo activity that shows a layout with one button; tapping it runs a keyword search for hotels
 * in a fixed city near a fixed point. The request is marked online-first and asks for 10 results
 * per page without sorting. Its listener casts the response to the normal-query type. A
 * QueryHttpHandler is built with this activity before the button is wired.
 */
package com.ellaza.android.query;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.ellaza.android.query.bean.NetMode;
import com.ellaza.android.query.bean.request.NormalQueryRequest;
import com.ellaza.android.query.bean.response.NormalQueryResponse;
import com.ellaza.android.query.bean.response.QueryResponse;
import com.ellaza.android.query.net.QueryHttpHandler;
import com.qualatra.uie.R;

public class MainActivity extends Activity{
    private Button btn;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.query_demo);
        // The handler instance is not kept, so whatever this line achieves happens inside its
        // constructor.
        new QueryHttpHandler(this);
        btn=(Button) findViewById(R.id.query_demo_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                keyQuery();
            }
        });

    }

    //关键词查询--
    private void keyQuery(){
        NormalQueryRequest mRequest =new NormalQueryRequest(this);
        mRequest.setNetMode(NetMode.ONLINE_FIRST);
        mRequest.setCity("大连市");
        mRequest.setQueryListener(new QueryListener() {
            @Override
            public void onResult(QueryResponse obj) {

                // The cast assumes this request only delivers NormalQueryResponse; any other
                // QueryResponse subtype here would throw ClassCastException.
                NormalQueryResponse response=(NormalQueryResponse) obj;

            }
        });
        mRequest.setLocation(new Point(12151365,3884781));//生成一个点
        mRequest.setCityCode(574);
        mRequest.setCityCodeOnline(210200);
        mRequest.setKeywords("酒店");
        mRequest.setPageSize(10);
        mRequest.setAllowParticipate(false);
        mRequest.setNeedSort(false);
        // Every parameter and the listener are set before this call, so the request goes out with
        // all of them.
        mRequest.execute();

    }
    private void normalQuery(){
        NormalQueryRequest req = new NormalQueryRequest(this);
        req.setCity("沈阳市");
        Point p = new Point(12343131,4170018);
        req.setLocation(p);
        req.setPageSize(10);
        req.setKeywords("故宫");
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
