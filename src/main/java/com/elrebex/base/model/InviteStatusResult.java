/*
 * Carries a single int invite status behind a getter and setter, with no other logic.
 */
package com.elrebex.base.model;

public class InviteStatusResult
{
    // 是否有邀请人
    private int inviteStatus;

    public int getInviteStatus()
    {
        return inviteStatus;
    }

    public void setInviteStatus(int inviteStatus)
    {
        this.inviteStatus = inviteStatus;
    }
}
