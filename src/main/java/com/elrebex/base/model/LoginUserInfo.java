/*
 * UserInfo extended with phone-binding and new-user flags for a logged-in user.
 */
package com.elrebex.base.model;

public class LoginUserInfo extends UserInfo
{
    public boolean isBindPhone;

    /**
     * 是否是新用户
     */
    public int isRegister;
}
