/*
 * Empty serializable class with no fields, so it carries no data.
 */
package com.elrebex.base.model;

import java.io.Serializable;

public class DesignSaveResult implements Serializable {
}
