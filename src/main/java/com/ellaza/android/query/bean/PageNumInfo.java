/*
 * Paging figures for a result list. A value of -1 marks an unknown page size, total or page count,
 * and pageNum starts at 1. The page count is derived lazily from size and total.
 */
package com.ellaza.android.query.bean;

/**页的信息
 *
 */
public class PageNumInfo {
    private int pageSize = -1;
    private int totleCount = -1;
    private int pageCount = -1;
    private int pageNum = 1;
    /**
     * 空构造
     */
    public PageNumInfo() {
    }
    /**构造
     * @param pageSize  每个页面的长度
     * @param totleCount  总共多少个数据
     * @param pageNum  当前是第几页
     */
    public PageNumInfo(int pageSize, int totleCount, int pageNum) {
        this.pageSize = pageSize;
        this.pageNum = pageNum;
        this.totleCount = totleCount;
    }
    /**
     * @return 每个页面的长度
     */
    public int getPageSize() {
        return pageSize;
    }
    /**
     * @return 总共多少个数据
     */
    public int getTotleCount() {
        return totleCount;
    }

    /**
     * @return  总共多少页
     */
    public int getPageCount() {
        // An unknown size or total counts as a single page.
        if (-1 == totleCount || -1 == pageSize) {
            return 1;
        }
        if (-1 == this.pageCount) {
            // Ceiling division, computed once and cached: total 25 with size 10 gives (25+9)/10 =
            // 3. Later setter calls do not refresh it, and a size of 0 throws ArithmeticException.
            this.pageCount = (totleCount + pageSize - 1) / pageSize;
        }
        return pageCount;
    }
    public int getPageNum() {
        return pageNum;
    }
    /**
     * @param  pageSize 设置每个页面的长度
     */
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * @param totleCount 总共多少个数据
     */
    public void setTotleCount(int totleCount) {
        this.totleCount = totleCount;
    }

    /**
     * @param pageNum 当前是第几页
     */
    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    @Override
    public String toString() {
        // pageCount shows -1 until getPageCount has computed it.
        return "PageNumInfo [pageSize=" + pageSize + ", totleCount="
                + totleCount + ", pageCount=" + pageCount + ", pageNum="
                + pageNum + "]";
    }
}
