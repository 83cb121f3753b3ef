/*
 * Holds one private invite code string that can only be read through its getter.
 */
package com.elrebex.base.model;

public class InviteCodeResult
{
    // 邀请码
    private String inviteCode;

    public String getInviteCode()
    {
        return inviteCode;
    }
}
