/*
 * Template entry with a long ID, an image URL and an int isVip flag.
 */
package com.elrebex.base.model;

import java.io.Serializable;

public class EditWordTemplateContent implements Serializable {
    public long wordTemplateId;
    public String imgUrl;
    public int isVip;
}
