/*
 * Holds generated content text together with its finishReason string.
 */
package com.elrebex.base.model;

import java.io.Serializable;

/**
 * AI文案结果
 */
public class HandleChatResult implements Serializable {
    public String content;
    // "stop"代表生成结束
    public String finishReason;
}
