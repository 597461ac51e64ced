/*
 * Shows a login form whose button packs both fields into a new UserAccountModel and starts an
 * InfaValidateLoginTask, passing this activity as both context and LoginTaskResponse callback. The
 * task answers through onLoginSuccess, which toasts one type-and-URL line per account, or
 * onLoginFailed, which toasts its message.
 */
package com.gardario;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;

public class LoginActivity extends Activity implements LoginTaskResponse
{
    private EditText username;
    private EditText password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        username = findViewById(R.id.username);
        password = findViewById(R.id.password);
        findViewById(R.id.login).setOnClickListener(v -> {
            // Each click builds its own model, so two quick clicks start two tasks with separate
            // inputs.
            UserAccountModel model = new UserAccountModel();
            model.username = username.getText().toString();
            model.password = password.getText().toString();
            new InfaValidateLoginTask(this, this, model).execute();
        });
    }

    @Override
    public void onLoginSuccess(ArrayList<UserAccountModel> accounts) {
        StringBuilder text = new StringBuilder();
        for (UserAccountModel account : accounts) {
            text.append(account.accountType).append(' ').append(account.url).append('\n');
        }
        // Trim drops the final newline; an empty account list still shows an empty toast.
        Toast.makeText(this, text.toString().trim(), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onLoginFailed(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
