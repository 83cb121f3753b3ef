/*
 * Subclasses FileProvider with no changes, giving the app its own distinct provider class.
 */
package com.elrebex.shoppic.provider;

import androidx.core.content.FileProvider;

public class PhotoFileProvider extends FileProvider {
}
