/*
 * Declares an empty abstract base class with no members or behavior.
 */
package com.elrebex.base.glide;

public abstract class GlideTransformationBase {}
