/*
 * A serializable wrapper for a single image-handling quota count.
 */
package com.elrebex.base.model;

import java.io.Serializable;

public class HandleImageQuota implements Serializable
{
    public int quota;
}
