/*
 * Stands in for com.bun.miitmdid.interfaces.IIdentifierListener (MSA OAID SDK, not served by Maven Central).
 */
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener
{
    void onSupport(IdSupplier supplier);
}
