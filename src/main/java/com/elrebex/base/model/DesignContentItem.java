/*
 * Abstract view of one page of a design: its pixel size, type template id, layout json url,
 * preview and full image urls, and splice json url.
 */
package com.elrebex.base.model;

import java.io.Serializable;

public abstract class DesignContentItem implements Serializable {
    public abstract int getWidth();

    public abstract int getHeight();

    public abstract long getTypeTemplateID();

    public abstract String getJsonURL();

    public abstract String getImagePreviewURL();

    public abstract String getImageURL();

    public abstract String getSpliceJsonURL();
}
