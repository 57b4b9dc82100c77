/*
 * Pairs a search keyword with a list of PoiSearchBean entries for that keyword.
 */
package com.qualatra.uie.base;

import java.util.List;

public class AroundTypeBean {
    private String keyWord;
    private List<PoiSearchBean> poiSearchBeanList;

    /**
     * The list reference is stored as given, so later changes made through the caller's list show
     * up here.
     */
    public AroundTypeBean(String keyWord, List<PoiSearchBean> poiSearchBeanList) {
        this.keyWord = keyWord;
        this.poiSearchBeanList = poiSearchBeanList;
    }

    public String getKeyWord() {
        return keyWord;
    }

    public void setKeyWord(String keyWord) {
        this.keyWord = keyWord;
    }

    public List<PoiSearchBean> getPoiSearchBeanList() {
        return poiSearchBeanList;
    }

    public void setPoiSearchBeanList(List<PoiSearchBean> poiSearchBeanList) {
        this.poiSearchBeanList = poiSearchBeanList;
    }
}
