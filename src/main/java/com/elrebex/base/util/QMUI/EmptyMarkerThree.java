/*
 * Declares an abstract class with no members, which therefore cannot be instantiated.
 */
package com.elrebex.base.util.QMUI;

public abstract class EmptyMarkerThree
{
}
