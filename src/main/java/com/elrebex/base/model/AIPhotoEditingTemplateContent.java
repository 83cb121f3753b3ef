/*
 * One photo-editing template: an id, two reference image urls, a prompt, a result url and a sort
 * order.
 */
package com.elrebex.base.model;

import java.io.Serializable;

/**
 * AI修图静态模板内容
 */
public class AIPhotoEditingTemplateContent implements Serializable {
    public int id;

    public String firstReferenceUrl;

    public String secondReferenceUrl;

    public String prompt;

    public String resultUrl;

    public int sortNum;

}
