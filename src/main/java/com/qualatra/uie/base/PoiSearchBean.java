/*
 * Holds a keyword together with an int array of offline rules.
 */
package com.qualatra.uie.base;

public class PoiSearchBean {
    private String keyWord;
    private int[] offlineRules;

    public PoiSearchBean(String keyWord, int[] offlineRules) {
        this.keyWord = keyWord;
        this.offlineRules = offlineRules;
    }

    public String getKeyWord() {
        return keyWord;
    }

    public void setKeyWord(String keyWord) {
        this.keyWord = keyWord;
    }

    /**
     * Returns the stored array itself, so writes to it change this bean.
     */
    public int[] getOfflineRules() {
        return offlineRules;
    }

    public void setOfflineRules(int[] offlineRules) {
        this.offlineRules = offlineRules;
    }
}
