/*
 * Stands in for com.bun.miitmdid.pojo.IdSupplierImpl (MSA OAID SDK, not served by Maven Central): the supplier
 * of a device without the service: not supported, no ids.
 */
package com.bun.miitmdid.pojo;

import com.bun.miitmdid.interfaces.IdSupplier;

public class IdSupplierImpl implements IdSupplier
{
    @Override
    public boolean isSupported()
    {
        return false;
    }

    @Override
    public boolean isLimited()
    {
        return false;
    }

    @Override
    public String getOAID()
    {
        return "";
    }

    @Override
    public String getVAID()
    {
        return "";
    }

    @Override
    public String getAAID()
    {
        return "";
    }
}
