/*
 * Result of an image-handling request: status code, message, task id, two image URL fields and a
 * nested data block.
 */
package com.elrebex.base.model;

import java.io.Serializable;

public class HandleImageResult implements Serializable
{
    public int code;
    public String message;
    public String taskId;
    public String imgUrl;
    public String imageUrl;
    public DataBean data;

    public static class DataBean
    {
        /**
         * Snake_case names here, unlike the camelCase outer fields.
         */
        public String result_image;

        public float scale;

        public float trans_x;

        public float trans_y;

        public int status;
    }
}
