/*
 * Tag entry that pairs a long template group ID with a name.
 */
package com.elrebex.base.model;

import java.io.Serializable;

public class EditWordTemplateTag implements Serializable {
    public long wordTemplateGroupId;
    public String name;
}
