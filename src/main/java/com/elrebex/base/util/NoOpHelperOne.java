/*
 * Offers one static method whose body does nothing when called.
 */
package com.elrebex.base.util;

public abstract class NoOpHelperOne
{
    public static void doNothing()
    {
        // no-op
    }
}
