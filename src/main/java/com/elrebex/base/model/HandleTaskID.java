/*
 * Serializable wrapper around a single taskId string.
 */
package com.elrebex.base.model;

import java.io.Serializable;

public class HandleTaskID implements Serializable{
    public String taskId;
}
