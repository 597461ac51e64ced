/*
 * Callback pair through which a login check reports accounts or a failure message.
 */
package com.gardario;

import java.util.ArrayList;

public interface LoginTaskResponse
{
    void onLoginSuccess(ArrayList<UserAccountModel> accounts);

    void onLoginFailed(String message);
}
