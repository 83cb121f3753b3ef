/*
 * Holds a task id and separate mask image urls for the full body, the upper body and the lower
 * body.
 */
package com.elrebex.base.model;

/**
 * 服装Mask结果
 */
public class AIClothesMaskResult {
    public String taskId;
    public String fullBodyUrl;
    public String upperBodyUrl;
    public String lowerBodyUrl;
}
