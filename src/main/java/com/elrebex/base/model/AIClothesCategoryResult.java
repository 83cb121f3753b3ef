/*
 * Carries the clothing category recognized for an image, together with the task id it belongs to.
 */
package com.elrebex.base.model;

/**
 * AI换装品类识别返回结果
 */
public class AIClothesCategoryResult {
    public String category;
    public String taskId;
}
