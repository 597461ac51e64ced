/*
 * Holds login input and account details; clone is Object's shallow copy, so copies share one
 * userInfo JSONObject.
 */
package com.gardario;

import org.json.JSONObject;

public class UserAccountModel implements Cloneable
{
    String username;
    String password;
    JSONObject userInfo;
    String accountType;
    String url;
    String m3uUrl;
    String m3uEpgUrl;

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
