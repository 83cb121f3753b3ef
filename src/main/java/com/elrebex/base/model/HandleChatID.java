/*
 * Serializable wrapper around a single chatId string.
 */
package com.elrebex.base.model;

import java.io.Serializable;

public class HandleChatID implements Serializable {
    public String chatId;
}
