/*
 * Stands in for com.bun.miitmdid.interfaces.IdSupplier (MSA OAID SDK, not served by Maven Central).
 */
package com.bun.miitmdid.interfaces;

public interface IdSupplier
{
    boolean isSupported();

    boolean isLimited();

    String getOAID();

    String getVAID();

    String getAAID();
}
