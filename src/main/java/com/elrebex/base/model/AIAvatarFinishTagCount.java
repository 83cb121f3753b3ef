/*
 * Serializable holder for a single integer count and nothing else.
 */
package com.elrebex.base.model;

import java.io.Serializable;

public class AIAvatarFinishTagCount implements Serializable {
    public int count;
}
