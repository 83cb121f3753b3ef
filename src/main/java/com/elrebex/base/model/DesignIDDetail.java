/*
 * Serializable holder for a list of long IDs and an image domain string.
 */
package com.elrebex.base.model;

import java.io.Serializable;
import java.util.List;

public class DesignIDDetail implements Serializable {
    // 第一个为作品ID，其后每页设计一个ID
    public List<Long> idList;
    public String imgDomain;
}
