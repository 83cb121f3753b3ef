/*
 * Upload response that carries the task id and the image url under either of two field names.
 */
package com.elrebex.base.model;

import java.io.Serializable;

public class AIUploadResult implements Serializable {
    public String taskId;
    //"imageUrl" or "imgUrl"
    public String imageUrl;
    public String imgUrl;
}
