/*
 * Stands in for org.litepal.FluentQuery (LitePal, not served by Maven Central): order(...).where(...).find(...).
 */
package org.litepal;

import java.util.List;

/**
 * Keeps order and where arguments; find hands both to Database.find.
 */
public class FluentQuery
{
    private String mOrderBy;
    private String[] mConditions;

    public FluentQuery order(String column)
    {
        mOrderBy = column;
        return this;
    }

    public FluentQuery where(String... conditions)
    {
        mConditions = conditions;
        return this;
    }

    public <T> List<T> find(Class<T> modelClass, boolean isEager)
    {
        return Database.find(modelClass, mConditions, mOrderBy, isEager);
    }
}
