package com.elrebex.base.model;

import java.io.Serializable;

public class HandleImageTask implements Serializable{
    public String taskId;
}
