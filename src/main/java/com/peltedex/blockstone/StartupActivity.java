/*
 * Launch-time router that decides between the sign-in screen and BlocksActivity. onCreate reads a
 * cached API key from the "api_pref" preferences. With no key, and unless the intent's "action"
 * extra is "signout", it tries the remembered credentials through api.login; otherwise it opens
 * sign-in. With a key, it records resume hints from the extras and calls api.validate.
 * handleResult then routes on the VALIDATE or LOGIN outcome, and the fields carry state from
 * onCreate into that asynchronous callback.
 */
package com.peltedex.blockstone;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

public class StartupActivity extends AppCompatActivity
        implements ApiResult.Front  {
    /**
     * Set in onCreate and read only when validation succeeds; together with sendBlockName they
     * decide whether BlocksActivity gets a "resume_block" extra.
     */
    private boolean sendBlocks = false;
    private String sendBlockName = null;
    /**
     * When true, automatic login is skipped and SigninActivity receives a "signout" extra.
     */
    private boolean fromSignout = false;
    /**
     * Username of the login in flight, saved as "api_user" once the login succeeds; it stays null
     * on the validate-only path.
     */
    private String _user = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup);

        Log.i("StartupActivity.java", "<init>");
        Log.i("StartupActivity.java", "Checking cached key.");
        SharedPreferences prefs = getSharedPreferences("api_pref", MODE_PRIVATE);
        String key = prefs.getString("api_key", null);
        if (key == null) {
            Log.i("StartupActivity.java", "No key cached.");
            Log.i("StartupActivity.java", "<init> end.");
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                String action = bundle.getString("action", null);
                // The flag is true only for the exact string "signout"; a missing extra leaves it
                // false.
                fromSignout = action != null && action.equals("signout");
            }
            if (!fromSignout) {
                String[] login = rememberLogin();
                if (login != null && login.length == 2) {
                    BlockstoneAPI api = BlockstoneAPI.getInstance();
                    api.setCallback(StartupActivity.this);
                    _user = login[0];
                    api.login(login[0], login[1]);
                    // Returning keeps this screen open until the LOGIN result reaches
                    // handleResult.
                    return;
                }
            }

            enterSignin();
            return;
        }

        Log.i("StartupActivity.java", "Found key.");
        Bundle bundle = getIntent().getExtras();
        Log.i("StartupActivity.java", "Checking bundle.");
        sendBlocks = false;
        sendBlockName = null;
        if (bundle != null) {
            String action = bundle.getString("action", null);
            fromSignout = action != null && action.equals("signout");
            Log.i("StartupActivity.java", "Got bundle.");
            String resumeState = bundle.getString("resume_state", null);
            if (resumeState != null) {
                Log.i("StartupActivity.java", "Got resume.");
                // "blocks" and a named "block" both set sendBlocks, but only the latter attaches a
                // block name; a "block" state with no "resume_name" leaves both fields unset.
                if (resumeState.equals("blocks")) {
                    sendBlocks = true;
                } else if (resumeState.equals("block")) {
                    Log.i("StartupActivity.java", "Got edit resume.");
                    String name = bundle.getString("resume_name", null);
                    if (name != null) {
                        Log.i("StartupActivity.java", "Got edit name.");
                        sendBlocks = true;
                        sendBlockName = name;
                    }
                }
            }
        }
        Log.i("StartupActivity.java", "Bundle end.");

        BlockstoneAPI api = BlockstoneAPI.getInstance();
        // The callback is registered before validate so the VALIDATE result is delivered here.
        api.setCallback(this);
        Log.i("StartupActivity.java", "Validating key.");
        Log.i("StartupActivity.java", "<init> end.");
        api.validate(key);
    }

    // Stored login is "base64(user):base64(LoginCipher.encrypt(pass))"; returns null unless both
    // parts are non-empty.
    private String[] rememberLogin() {
        SharedPreferences prefs = getSharedPreferences(SigninActivity.REMEMBER_LOGIN_PREF, MODE_PRIVATE);
        String login = prefs.getString("login", null);
        if (login != null) {
            // Base64 text contains no colon, so a well-formed value splits into exactly two parts.
            // Because split drops trailing empty strings, a value such as "abc:" yields one part
            // and the method returns null.
            String[] split = login.split(":");
            if (split.length == 2) {
                byte[] data = Base64.decode(split[0], Base64.DEFAULT);
                String user = new String(data);
                data = LoginCipher.decrypt(Base64.decode(split[1], Base64.DEFAULT));
                String pass = new String(data);
                // An empty user or password after decoding makes the method return null, which
                // sends the caller to sign-in.
                if (user != null && pass != null
                        && user.length() > 0 && pass.length() > 0) {
                    return new String[] { user, pass };
                }
            }
        }
        return null;
    }

    @Override
    public void handleResult(BlockstoneAPI.RequestType type, boolean success, boolean fail, String result) {
        Log.i("StartupActivity.java", "Api result received.");
        if (type == BlockstoneAPI.RequestType.VALIDATE) {
            Log.i("StartupActivity.java", "Type = Validate.");
            if (success) {
                Log.i("StartupActivity.java", "Login key valid.");
                // Navigation is posted to the UI thread; if the callback is already on that
                // thread, it runs at once.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent i;
                        if (sendBlocks) {
                            Log.i("StartupActivity.java", "Got send blocks.");
                            i = new Intent(StartupActivity.this, BlocksActivity.class);
                            if (sendBlockName != null) {
                                Log.i("StartupActivity.java", "Got name");
                                i.putExtra("resume_block", sendBlockName);
                            }
                        } else {
                            i = new Intent(StartupActivity.this, BlocksActivity.class);
                        }
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        Log.i("StartupActivity.java", "Redirecting to BlocksActivity.java");
                        startActivity(i);
                        finish();
                    }
                });
            } else if (fail) {
                Log.i("StartupActivity.java", "Login key invalid. Removing.");
                SharedPreferences prefs = getSharedPreferences("api_pref", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // Removing the rejected key means the next launch takes the no-key path instead of
                // validating it again.
                editor.remove("api_key");
                editor.apply();
                // After a sign-out, the remembered login is not replayed, so the user reaches the
                // sign-in screen.
                if (!fromSignout) {
                    Log.i("StartupActivity.java", "Checking autologin.");
                    String[] login = rememberLogin();
                    if (login != null && login.length == 2) {
                        Log.i("StartupActivity.java", "Has autologin.");
                        BlockstoneAPI api = BlockstoneAPI.getInstance();
                        api.setCallback(StartupActivity.this);
                        _user = login[0];
                        api.login(login[0], login[1]);
                        return;
                    }
                }
                Log.i("StartupActivity.java", "Entering login screen.");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        enterSignin();
                    }
                });
            }
        } else if (type == BlockstoneAPI.RequestType.LOGIN) {
            Log.i("StartupActivity.java", "Type = Login.");
            if (success) {
                Log.i("StartupActivity.java", "Login Successful.");
                // The new key is read from BlockstoneAPI after login; if it is null, nothing is
                // stored, yet the app still proceeds to BlocksActivity.
                String key = BlockstoneAPI.apiKey();
                Toast.makeText(this, "Login Successful.", Toast.LENGTH_LONG).show();
                if (key != null) {
                    SharedPreferences prefs = getSharedPreferences("api_pref", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("api_key", key);
                    if (_user != null) {
                        editor.putString("api_user", _user);
                    }
                    editor.apply();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent i = new Intent(StartupActivity.this, BlocksActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        Log.i("StartupActivity.java", "Redirecting to BlocksActivity.java");
                        startActivity(i);
                        finish();
                    }
                });
            } else if (fail) {
                Log.i("StartupActivity.java", "Login Failed.");
                enterSignin();
            }
        }
    }

    /**
     * Used for every route to sign-in. CLEAR_TOP reuses an existing SigninActivity, the "signout"
     * extra tells it how the user arrived, and finish() takes this router off the back stack.
     */
    private void enterSignin() {
        Intent i = new Intent(this, SigninActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (fromSignout) {
            i.putExtra("signout", true);
        }
        Log.i("StartupActivity.java", "Entering SigninActivity.java.");
        startActivity(i);
        finish();
    }
}
