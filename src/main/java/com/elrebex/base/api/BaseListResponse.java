/*
 * Wraps a paged list reply: isSucceed reads ret, and getResultList gives the page's items together
 * with its paging numbers.
 */
package com.elrebex.base.api;

import java.util.List;

public class BaseListResponse<T>
{
    private int ret;
    private String msg;
    private ResultListBean<T> result;
    private long systemTime;

    public String getMsg()
    {
        return msg;
    }

    public ResultListBean<T> getResultList()
    {
        return result;
    }

    public int getRet()
    {
        return ret;
    }

    public long getSystemTime()
    {
        return systemTime;
    }

    /**
     * Only ret 0 counts as success, and a ret that was never assigned also stays 0 and passes.
     */
    public boolean isSucceed()
    {
        return ret == 0;
    }

    public static class PageInfoBean
    {
        private int pageNum;
        private int pageSize;
        private int total;
        private boolean hasNextPage;

        public int getPageNum()
        {
            return pageNum;
        }

        public int getPageSize()
        {
            return pageSize;
        }

        public int getTotal()
        {
            return total;
        }
    }

    /**
     * Is generic in E separately from the outer T, and getResultList binds E to T.
     */
    public static class ResultListBean<E>
    {

        private PageInfoBean pageInfo;
        /**
         * Stays null when nothing assigns it, so check it before iterating.
         */
        private List<E> list;

        public List<E> getList()
        {
            return list;
        }

        public PageInfoBean getPageInfo()
        {
            return pageInfo;
        }
    }
}
