/*
 * Signs the user in against the shared API and can remember the credentials. On creation it clears
 * saved credentials when started with a signout extra; otherwise it tries an automatic login from
 * them. It fills the username field from the sign-up extra and the last stored user. A long press
 * on the save button stores the username in Base64 and the password encrypted with LoginCipher and
 * then Base64. A successful login reply stores the access key and username in api_pref and moves
 * to BlocksActivity, and on destroy the stored user is dropped when it differs from the field.
 */
package com.peltedex.blockstone;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class SigninActivity extends AppCompatActivity implements ApiResult.Front {

    /**
     * Preference file holding the remembered login string under the key login.
     */
    public static final String REMEMBER_LOGIN_PREF = "auto_login_pref";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin);

        // Clears any message left in the layout before replies can set one.
        errorText("");

        Bundle intentData = getIntent().getExtras();

        SharedPreferences pref = getSharedPreferences(REMEMBER_LOGIN_PREF, MODE_PRIVATE);

        if (intentData != null) {

            initIntent(intentData);

            // A signout extra removes the remembered login, so this start does not log straight
            // back in.
            if (intentData.getBoolean("signout", false)) {
                SharedPreferences.Editor editor = pref.edit();
                editor.remove("login");
                editor.apply();
            } else
                loadAutologin(pref);

        } else {

            loadAutologin(pref);

        }

        Button btn = findViewById(R.id.btn_save);
        btn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                EditText
                        eUsername = findViewById(R.id.edit_username),
                        ePassword = findViewById(R.id.edit_password);
                String
                        username = eUsername.getText().toString(),
                        password = ePassword.getText().toString();

                byte[]
                        bUsername = username.getBytes(),
                        bPassword = password.getBytes();

                // Base64 output never contains a colon, so the colon joining the two parts is a
                // safe separator for loadAutologin to split on.
                String
                        eUsername64 = Base64.encodeToString(bUsername, Base64.DEFAULT),
                        ePassword64 = Base64.encodeToString(LoginCipher.encrypt(bPassword), Base64.DEFAULT),
                        login = String.format("%s:%s", eUsername64, ePassword64);

                SharedPreferences pref = getSharedPreferences(REMEMBER_LOGIN_PREF, MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("login", login);
                editor.apply();

                // Returning false leaves the long press unconsumed.
                return false;
            }
        });

        // Runs after initIntent, so a stored api_user overwrites a username passed from sign-up.
        loadPref();
    }

    private void errorText(String text) {
        TextView label = findViewById(R.id.text_message);
        if (label != null)
            label.setText(text);
    }

    private void loadPref() {
        SharedPreferences pref = getSharedPreferences("api_pref", MODE_PRIVATE);
        String user = pref.getString("api_user", null);

        if (user != null) {
            EditText eUsername = findViewById(R.id.edit_username);
            eUsername.setText(user);
        }
    }

    private void loadAutologin(SharedPreferences pref) {
        String login = pref.getString("login", null);

        if (login != null) {
            // Anything but exactly two parts is ignored, so a malformed entry simply skips the
            // automatic login.
            String[] split = login.split(":");
            if (split.length == 2) {
                String eUsername = split[0];
                String ePassword = split[1];

                byte[]
                        bUsername = Base64.decode(eUsername, Base64.DEFAULT),
                        bPassword = LoginCipher.decrypt(Base64.decode(ePassword, Base64.DEFAULT));

                String
                        username = new String(bUsername),
                        password = new String(bPassword);

                // An empty decrypted password skips the login; the username is not checked for
                // content.
                if (username != null && password != null && password.length() > 0) {

                    BlockstoneAPI bapi = BlockstoneAPI.getInstance();
                    bapi.setCallback(this);
                    bapi.login(username, password);
                }
            }
        }
    }

    private void initIntent(Bundle intentData) {

        // signupUsername may be absent, in which case getString returns null.
        String username = intentData.getString("signupUsername");

        EditText
            eUsername = findViewById(R.id.edit_username);

        eUsername.setText(username);
    }

    public void signinClick(View view) {
        BlockstoneAPI bapi = BlockstoneAPI.getInstance();
        bapi.setCallback(this);

        EditText
            eUsername = findViewById(R.id.edit_username),
            ePassword = findViewById(R.id.edit_password);

        String
            username = eUsername.getText().toString(),
            password = ePassword.getText().toString();

        bapi.login(username, password);
    }

    public void signupClick(View view) {
        EditText eUsername = findViewById(R.id.edit_username);
        String username = eUsername.getText().toString();

        Intent intent = new Intent(this, SignupActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("signinUsername", username);
        startActivity(intent);
        finish();

    }

    @Override
    protected void onDestroy() {
        destroyUser();
        super.onDestroy();
    }

    private void destroyUser() {

        EditText eUsername = findViewById(R.id.edit_username);
        String username = eUsername.getText().toString();

        SharedPreferences apiPref = getSharedPreferences("api_pref", MODE_PRIVATE);

        String user = apiPref.getString("api_user", null);
        // The stored user is kept only when it equals the current username text; any other text,
        // including an empty field, removes it.
        if (user != null) {
            if (username == null) {
                SharedPreferences.Editor editor = apiPref.edit();
                editor.remove("api_user");
                editor.apply();
            } else {
                if (!user.equals(username)) {
                    SharedPreferences.Editor editor = apiPref.edit();
                    editor.remove("api_user");
                    editor.apply();
                }
            }
        }

    }

    @Override
    public void handleResult(BlockstoneAPI.RequestType type, boolean success, boolean fail, String result) {

        EditText
            eUsername = findViewById(R.id.edit_username),
            ePassword = findViewById(R.id.edit_password);

        Log.i("SigninActivity.java", "Got response.");

        // Only login replies are handled; other reply types pass through without effect.
        if (type == BlockstoneAPI.RequestType.LOGIN) {

            Log.i("SigninActivity.java", "Mode : Login");

            if (fail) {
                Log.i("SigninActivity.java", "Login Failed.");
                Toast.makeText(this, "Login Failed.", Toast.LENGTH_SHORT).show();
                ePassword.setText("");
                String res = result.trim();
                // Server messages of the form Failed:reason are shown as the reason plus a period,
                // for example Failed:x becomes x.; other failures clear the message.
                if (res.startsWith("Failed:")) {
                    res = res.substring(res.indexOf(":") + 1);
                    errorText(res + ".");
                } else {
                    errorText("");
                }

            } else if (success) {
                Log.i("SigninActivity.java", "Login Successful.");
                String key = BlockstoneAPI.apiKey();
                Toast.makeText(this, "Login Successful.", Toast.LENGTH_LONG).show();
                // The key is null when the login reply had no AccessKey: line; then nothing is
                // stored, but the screen still moves on.
                if (key != null) {

                    SharedPreferences apiPref = getSharedPreferences("api_pref", MODE_PRIVATE);
                    SharedPreferences.Editor editor = apiPref.edit();
                    editor.putString("api_key", key);
                    // The username saved with the key is what loadPref puts back in the field next
                    // time.
                    editor.putString("api_user", eUsername.getText().toString());
                    editor.apply();

                }
                // Posts the screen switch to the UI thread, so it runs there whichever thread
                // delivered the reply.
                this.runOnUiThread(new Runnable() {
                    public void run() {
                        enterBlocks();
                    }
                });
            }
        }
    }

    private void enterBlocks() {
        Intent intent = new Intent(this, BlocksActivity.class);
        // CLEAR_TOP plus finish leaves BlocksActivity without this sign-in screen beneath it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
