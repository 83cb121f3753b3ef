/*
 * Serializable wrapper that carries a single reference image URL string.
 */
package com.elrebex.base.model;

import java.io.Serializable;

public class AIPaintingReferenceImage implements Serializable {
    public String referenceImageUrl;
}
