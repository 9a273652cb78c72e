/*
 * Sign-up screen that collects a username, two password entries and an email, and sends them to
 * the shared BlockstoneAPI instance for registration. Going back carries the typed username to
 * SigninActivity under "signupUsername", and a "signinUsername" extra received here pre-fills the
 * field. The REGISTER result arrives through handleResult, which either opens StartupActivity or
 * shows the server's reason and clears both password fields.
 */
package com.peltedex.blockstone;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class SignupActivity extends AppCompatActivity
        implements ApiResult.Front  {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        // The message label starts empty, so an error only shows after a failed attempt.
        errorText("");

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) initIntent(bundle);
    }

    private void errorText(String text) {
        TextView textMessage = findViewById(R.id.text_message);
        // Does nothing if the layout has no text_message view.
        if (textMessage != null) textMessage.setText(text);
    }

    private void initIntent(Bundle bundle) {
        String username = bundle.getString("signinUsername");
        if (username != null) {
            EditText editUsername = findViewById(R.id.edit_username);
            editUsername.setText(username);
        }
    }

    public void backClick(View view) {
        EditText editUsername = findViewById(R.id.edit_username);
        String username = editUsername.getText().toString();

        Intent i = new Intent(this, SigninActivity.class);
        // With CLEAR_TOP, an existing SigninActivity in the task is brought forward and the
        // screens above it are cleared rather than stacking a new copy; finish() then removes this
        // screen.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("signupUsername", username);
        startActivity(i);
        finish();
    }

    public void signupClick(View view) {
        EditText editUsername = findViewById(R.id.edit_username);
        EditText editPassword = findViewById(R.id.edit_password);
        EditText editPassword2 = findViewById(R.id.edit_password2);
        EditText editEmail = findViewById(R.id.edit_email);
        String username = editUsername.getText().toString();
        String password = editPassword.getText().toString();
        String password2 = editPassword2.getText().toString();
        String email = editEmail.getText().toString();

        BlockstoneAPI api = BlockstoneAPI.getInstance();
        // The API object is a singleton holding one callback, so this screen must register itself
        // before the request or the REGISTER result goes to whichever activity set it last.
        api.setCallback(this);
        api.register(username, password, password2, email);
    }

    @Override
    public void handleResult(BlockstoneAPI.RequestType type, boolean success, boolean fail, String result) {
        if (type == BlockstoneAPI.RequestType.REGISTER) {
            if (success) {
                errorText("");
                Toast.makeText(this, "Registration Successful.", Toast.LENGTH_LONG).show();

                Intent i = new Intent(this, StartupActivity.class);
                startActivity(i);
            } else {
                EditText editPassword = findViewById(R.id.edit_password);
                EditText editPassword2 = findViewById(R.id.edit_password2);
                // Any non-success result wipes both password fields, so the user must type them
                // again.
                editPassword.setText("");
                editPassword2.setText("");
                String res = result.trim();
                // Example: a result of " Failed: Username taken " trims to "Failed: Username
                // taken", and the text after the first colon shows as " Username taken.", keeping
                // the leading space.
                if (res.startsWith("Failed:")) {
                    res = res.substring(res.indexOf(":") + 1);
                    errorText(res + ".");
                } else {
                    errorText("Failed to register.");
                }

            }
        }
    }

}
