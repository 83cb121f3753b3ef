/*
 * Stands in for org.litepal.crud.LitePalSupport (LitePal, not served by Maven Central): base of the stored
 * models; saveOrUpdate(conditions) writes the model's fields into its SQLite table (see org.litepal.Database).
 */
package org.litepal.crud;

import org.litepal.Database;

import java.util.HashMap;
import java.util.Map;

public class LitePalSupport
{
    private transient long baseObjId;
    // owners that linked this item before it was saved: foreign key column -> owner id
    private transient Map<String, Long> pendingOwners;

    public boolean saveOrUpdate(String... conditions)
    {
        return Database.saveOrUpdate(this, conditions);
    }

    public long getBaseObjId()
    {
        return baseObjId;
    }

    public void setBaseObjId(long baseObjId)
    {
        this.baseObjId = baseObjId;
    }

    public Map<String, Long> pendingOwners()
    {
        if(pendingOwners == null)
        {
            pendingOwners = new HashMap<>();
        }
        return pendingOwners;
    }
}
