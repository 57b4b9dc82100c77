/*
 * Describes one request to a query service and runs it. The constructor reads the response type T
 * from the generic argument that a direct subclass declares. getQueryParams collects the
 * QueryRequestParam fields by reflection, and getServiceUrl joins them onto baseUrl/serviceName as
 * a query string. execute posts to that URL through QueryHttpHandler, parses a 200 UTF-8 body into
 * T with SuggestJsonParser and passes the result to the listener, so the service name, listener
 * and group name must be set before the response arrives.
 */
package com.ellaza.android.query.bean.request;

import android.content.Context;

import com.ellaza.android.net.HttpHandler;
import com.ellaza.android.query.GlobalConfig;
import com.ellaza.android.query.QueryListener;
import com.ellaza.android.query.bean.SuggestJsonParser;
import com.ellaza.android.query.bean.response.QueryResponse;
import com.ellaza.android.query.net.QueryHttpHandler;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 单个服务的请求(URL+参数)，带 {@link QueryRequestParam} 注解的字段会作为请求参数
 */
public abstract class QueryRequest<T extends QueryResponse> {

    /**
     * Starts at GlobalConfig.BASE_QUERY_URL and has no setter here, so every URL from
     * getServiceUrl begins with it.
     */
    private String baseUrl = GlobalConfig.BASE_QUERY_URL;
    private String serviceName;
    private QueryListener queryListener;
    /**
     * Copied into every getQueryParams result before the annotated fields, so an annotated field
     * with the same parameter name overrides an entry from here.
     */
    private Map<String, Object> applayParams;
    private String httpGroupName = null;

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public QueryRequest(Context context) {
        this.context = context;
        // 响应类型取自子类声明的泛型参数
        ParameterizedType getKeywordsPT = null;
        // The cast needs the runtime class to extend QueryRequest directly with a concrete
        // argument, as SuggestRequest does with SuggestQueryResponse; a further subclass has a
        // plain Class as generic superclass and the cast throws ClassCastException.
        getKeywordsPT = (ParameterizedType) getClass().getGenericSuperclass();
        clazz = (Class<T>)getKeywordsPT.getActualTypeArguments()[0];
    }

    public QueryListener getQueryListener() {
        return queryListener;
    }

    public void setQueryListener(QueryListener queryListener) {
        this.queryListener = queryListener;
    }

    protected Context getContext() {
        return context;
    }

    protected Context context;

    private Map<String, Object> queryParams;

    @SuppressWarnings("unchecked")
    public String getServiceUrl() {

        StringBuilder sb = new StringBuilder(MessageFormat.format("{0}/{1}", baseUrl, getServiceName()));

        Map<String, Object> queryParams = getQueryParams();
        if (queryParams == null || queryParams.size() == 0) {

        } else {
            sb.append("?");
            Iterator<java.util.Map.Entry<String, Object>> paramsIterator = queryParams.entrySet().iterator();
            while (paramsIterator.hasNext()) {
                java.util.Map.Entry<String, Object> next = paramsIterator.next();
                // Values are appended as stored, so only fields marked needEncode arrive
                // URL-encoded, and HashMap gives the parameters no fixed order.
                sb.append(next.getKey()).append("=").append(next.getValue()).append("&");
            }
            // Drops the & left by the last pair, e.g. ?city=X&keywords=Y& becomes
            // ?city=X&keywords=Y.
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getQueryParams() {

        if (queryParams == null) {
            queryParams = new HashMap<String, Object>();
        }
        // The same map instance is cleared and refilled on each call, so a map returned earlier
        // changes under its holder when this runs again.
        queryParams.clear();

        if (applayParams != null && applayParams.size() != 0) {
            queryParams.putAll(applayParams);
        }

        // getDeclaredFields covers only the runtime class's own fields, so annotated fields
        // declared in a superclass are not collected.
        Field[] fields = getClass().getDeclaredFields();
        if (fields != null && fields.length > 0) {
            for (Field field : fields) {
                QueryRequestParam reqParam = field.getAnnotation(QueryRequestParam.class);
                if (null == reqParam) {
                    continue;
                } else {
                    try {
                        field.setAccessible(true);
                        Object paramValue = field.get(this);
                        if (paramValue == null) {
                            if (reqParam != null && !reqParam.allowNull()) {
                                // A null field whose annotation forbids null stops the build with
                                // a RuntimeException; a null field that allows null is simply left
                                // out of the map.
                                throw new RuntimeException("请求参数" + field.getName() + "不可以为空");
                            } else {
                                continue;
                            }
                        }
                        // The pattern in paramFormat receives the value as {0}. Numbers are passed
                        // as plain strings, so an int 1234 renders as "1234" under any locale.
                        String paramValueStr = MessageFormat.format(reqParam.paramFormat(),
                                paramValue instanceof Number ? String.valueOf(paramValue) : paramValue);
                        // isMd5 wins over needEncode: when it is true the value is never
                        // URL-encoded, even if needEncode is set.
                        if (!reqParam.isMd5()) {
                            if (reqParam.needEncode()) {
                                paramValueStr = URLEncoder.encode(paramValueStr, "utf-8");
                            }
                        }
                        // Keyed by the annotation's value, so two fields sharing a name leave only
                        // whichever one is visited last.
                        queryParams.put(reqParam.value(), paramValueStr);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        return queryParams;
    }

    private Class<T> clazz;

    public void execute() {

        QueryHttpHandler queryHttpHandler = new QueryHttpHandler(getContext());
        
        String severUrl = getServiceUrl();
        
        queryHttpHandler.setRequest(severUrl, HttpHandler.HttpRequestType.POST);
        //gzip
        queryHttpHandler.setGzip(true);
        if (null != httpGroupName) {
            queryHttpHandler.setGroup(httpGroupName);
        }
        queryHttpHandler.setHttpHandlerListener(new HttpHandler.HttpHandlerListener() {
            @Override
            public void onResponse(int responseCode, String responseStatusLine, byte[] result) {

                // Non-200 responses and null bodies return without calling the listener, so the
                // caller hears nothing in those cases.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    return;
                }
                if (null == result) {
                    return;
                }

                try {
                    String data = new String(result, "utf-8");
                    T newInstance = new SuggestJsonParser<T>().Parse(data, clazz, QueryRequest.this);
                    queryListener.onResult(newInstance);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });
        queryHttpHandler.execute();
    }

    public void setHttpGroupName(String httpGroupName) {
        this.httpGroupName = httpGroupName;
    }
}
