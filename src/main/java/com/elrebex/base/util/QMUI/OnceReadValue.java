/*
 * Computes a value once through the subclass's read and caches it. Double-checked locking ensures
 * that concurrent first callers run read only once, and later calls ignore their params.
 */
package com.elrebex.base.util.QMUI;

public abstract class OnceReadValue<P, T>
{
    private volatile boolean isRead = false;
    private T cacheValue;

    /**
     * 读取值，只在首次调用时执行read，之后直接返回缓存结果
     */
    public T get(P params)
    {
        if (isRead)
        {
            return cacheValue;
        }

        synchronized (this)
        {
            if (isRead)
            {
                return cacheValue;
            }

            cacheValue = read(params);
            // The flag is set after the value is stored, so a thread that sees the volatile true
            // also sees cacheValue; if read throws, the flag stays false and the next call
            // retries.
            isRead = true;
            return cacheValue;
        }
    }

    protected abstract T read(P params);
}
