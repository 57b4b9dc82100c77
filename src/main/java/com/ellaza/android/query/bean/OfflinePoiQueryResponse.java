package com.ellaza.android.query.bean;

import com.ellaza.android.query.bean.response.QueryResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * 离线返回的数据结果
 */
public class OfflinePoiQueryResponse extends QueryResponse{
    private IIterator<OfflinePoiObject> poiList=new IteratorImpl<OfflinePoiObject>();
    private boolean isNoData;
    private PageNumInfo pageNumInfo = null;
    private final ArrayList<OfflinePoiObject> readPois = new ArrayList<OfflinePoiObject>();

    /**
     * 将迭代对象转化为集合
     *
     * @return poi对象的集合
     */
    public ArrayList<OfflinePoiObject> getPois() {
        // This drains the shared cursor into readPois, so later calls still return all results.
        while (poiList.hasNext()) {
            readPois.add(poiList.getNext());
            // Prints the total list size once per element, not the remaining count.
            System.out.println("size=" + poiList.size());
        }
        return new ArrayList<OfflinePoiObject>(readPois);
    }

    /**
     * 判断数据是否为空
     *
     * @return true is empty or false no data
     */
    public boolean isNoData() {
        return isNoData;
    }

    /**
     * 设置数据是否为空
     *
     * @param isNoData true is empty or false no data
     */
    public void setNoData(boolean isNoData) {
        this.isNoData = isNoData;
    }

    /**
     * 将一个poi对象加进迭代器里
     *
     * @param poiObj poi对象
     */
    public void addObject(OfflinePoiObject poiObj) {
        poiList.addObject(poiObj);
    }

    /**
     * 将poi对象集合加入到迭代器里
     *
     * @param objList poi对象的集合
     */
    public void addObjList(List<OfflinePoiObject> objList) {
        poiList.addObjList(objList);
    }
    /**
     *
     * @return 当前查询结果的页码的详细信息
     */
    public PageNumInfo getPageNumInfo() {
        return pageNumInfo;
    }

    /**
     * @param pageNumInfo 当前查询结果的页码的详细信息
     */
    public void setPageNumInfo(PageNumInfo pageNumInfo) {
        this.pageNumInfo = pageNumInfo;
    }
}
