/*
 * Empty abstract base class with no members or behaviour of its own.
 */
package com.elrebex.base.manager;

public abstract class BaseManager
{
}
