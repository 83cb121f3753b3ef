/*
 * Stands in for org.litepal.LitePal (LitePal, not served by Maven Central): the static entry points the
 * code calls, over the SQLite store in Database.
 */
package org.litepal;

import android.content.Context;

import java.util.List;

public class LitePal
{
    public static void initialize(Context context)
    {
        Database.init(context);
    }

    public static int deleteAll(Class<?> modelClass, String... conditions)
    {
        return Database.deleteAll(modelClass, conditions);
    }

    public static <T> List<T> findAll(Class<T> modelClass, boolean isEager)
    {
        return Database.find(modelClass, null, null, isEager);
    }

    public static FluentQuery order(String column)
    {
        return new FluentQuery().order(column);
    }
}
