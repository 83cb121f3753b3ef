/*
 * Declares an abstract class with no members, which therefore cannot be instantiated.
 */
package com.elrebex.base.util;

public abstract class EmptyMarkerTwo
{
}
