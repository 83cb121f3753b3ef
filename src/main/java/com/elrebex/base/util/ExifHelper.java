/*
 * Creates an Android ExifInterface that reads image metadata from the given stream, passing on any
 * IOException from its constructor.
 */
package com.elrebex.base.util;

import android.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

public abstract class ExifHelper
{
    public static ExifInterface createExifInterface(InputStream stream) throws IOException
    {
        return new ExifInterface(stream);
    }
}
