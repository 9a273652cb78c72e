/*
 * Edits one named block. The two text fields are prefilled from the edit_name and edit_content
 * intent extras. Save, delete and publicity actions each register this activity as the shared
 * BlockstoneAPI callback before calling it, so every reply comes back through handleResult.
 * handleResult sends the user to StartupActivity when there is no login. Otherwise it shows a
 * toast after a save, closes the screen after a delete, and updates the public flag and menu title
 * from "State:" replies. The publicity lookup starts in onCreateOptionsMenu, because menu title
 * updates need the menu captured there.
 */
package com.peltedex.blockstone;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class BlockActivity extends AppCompatActivity implements ApiResult.Front {

    private Menu _menu = null;
    private boolean _public = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_block);
        // A short click saves. A long click deletes and returns true, which consumes the event so
        // no click follows.
        Button btn = findViewById(R.id.btn_save);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveClick(v);
            }
        });
        btn.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                deleteClick(v);
                return true;
            }
        });
        Log.i("BlockActivity.java", "<init>");
        Bundle editBundle = getIntent().getExtras();
        Log.i("BlockActivity.java", "Testing bundle.");
        // Fields are prefilled only when both extras are present; otherwise the screen starts
        // empty for a new block.
        if(editBundle != null) {
            Log.i("BlockActivity.java", "Found bundle.");
            String name = editBundle.getString("edit_name", null);
            String content = editBundle.getString("edit_content", null);
            if(name != null && content != null) {
                Log.i("BlockActivity.java", "Got data.");
                Log.i("BlockActivity.java", "Name : " + name);
                Log.i("BlockActivity.java", "Content : " + content);
                EditText nameEdit = findViewById(R.id.edit_name);
                EditText contentEdit = findViewById(R.id.edit_content);
                nameEdit.setText(name);
                contentEdit.setText(content);
                Log.i("BlockActivity.java", "Data set.");
            }
        } else {
            Log.i("BlockActivity.java", "No bundle found.");
        }
        Log.i("BlockActivity.java", "<init> end.");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_block, menu);
        // The menu is stored for updateMenuText. The publicity query is sent here, after onCreate
        // has filled the name field, so it asks about the opened block.
        _menu = menu;
        getPublicity();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_save:
                saveData();
                break;
            case R.id.menu_public:
                togglePublic();
                break;
            case R.id.menu_delete:
                deleteData();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private Menu getMenu() {
        return _menu;
    }

    private void togglePublic() {
        BlockstoneAPI api = BlockstoneAPI.getInstance();
        // Sends makePublic for the name in the field. The SET_PUBLIC reply's "State:" value then
        // sets _public and the menu title.
        api.setCallback(this);
        api.makePublic(getName());
    }

    private String getName() {
        EditText nameEdit = findViewById(R.id.edit_name);
        return nameEdit.getText().toString();
    }

    /**
     * Depends on _menu being set by onCreateOptionsMenu; before that getMenu returns null.
     */
    private void updateMenuText() {
        MenuItem item = getMenu().findItem(R.id.menu_public);
        item.setTitle(s(R.string.menu_public) + " " + getPublicString());
    }

    private String s(int stringId) {
        return getString(stringId);
    }

    private String getPublicString() {
        // Shows the menu_public_false string while the block is public and menu_public_true
        // otherwise.
        return s(_public ? R.string.menu_public_false : R.string.menu_public_true);
    }

    private void getPublicity() {
        BlockstoneAPI api = BlockstoneAPI.getInstance();
        api.setCallback(this);
        api.getPublic(getName());
    }

    public void backClick(View view) {
        goBack();
    }

    public void saveClick(View view) {
        saveData();
    }

    /**
     * Sends the current text of both fields. A SET_BLOCK success is answered with a "Saved!" toast
     * in handleResult.
     */
    private void saveData() {
        Log.i("BlockActivity.java", "Save clicked.");
        EditText nameEdit = findViewById(R.id.edit_name);
        EditText contentEdit = findViewById(R.id.edit_content);
        String name = nameEdit.getText().toString();
        String content = contentEdit.getText().toString();
        BlockstoneAPI api = BlockstoneAPI.getInstance();
        api.setCallback(this);
        Log.i("BlockActivity.java", "Calling API");
        api.setBlock(name, content);
    }

    public void deleteClick(View view) {
        deleteData();
    }

    /**
     * Deletes by the name currently in the field. A DEL_BLOCK success finishes this activity
     * through goBack.
     */
    private void deleteData() {
        EditText nameEdit = findViewById(R.id.edit_name);
        String name = nameEdit.getText().toString();
        BlockstoneAPI api = BlockstoneAPI.getInstance();
        api.setCallback(this);
        api.deleteBlock(name);
    }

    public void handleResult(BlockstoneAPI.RequestType requestType, boolean success, boolean fail, String result) {
        // Without a login the user is sent to StartupActivity and the result is not processed.
        if(!BlockstoneAPI.loggedIn()) {
            Intent i = new Intent(this, StartupActivity.class);
            startActivity(i);
        } else {
            Log.i("BlockActivity.java", "Got api result.");
            // Only results that are successful and not failed are acted on; anything else is only
            // logged.
            if (!fail && success) {
                Log.i("BlockActivity.java", "Successful result.");
                if (requestType == BlockstoneAPI.RequestType.SET_BLOCK) {
                    Log.i("BlockActivity.java", "Result mode : Set");
                    Toast.makeText(this, "Saved!", Toast.LENGTH_LONG).show();
                } else if (requestType == BlockstoneAPI.RequestType.DEL_BLOCK) {
                    Log.i("BlockActivity.java", "Result mode : Del");
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            goBack();
                        }
                    });
                } else if (requestType == BlockstoneAPI.RequestType.SET_PUBLIC) {
                    Log.i("BlockActivity.java", "Result mode : Set_Public");
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // For example, "State: Public" leaves " Public" after the first colon,
                            // so _public becomes true. A state with neither word keeps the old
                            // flag, but the title is still refreshed. A reply without the prefix
                            // changes nothing.
                            if (result.startsWith("State:")) {
                                String state = result.substring(result.indexOf(":") + 1);
                                if (state.contains("Public"))
                                    _public = true;
                                else if (state.contains("Private"))
                                    _public = false;
                                updateMenuText();
                            }
                        }
                    });
                } else if (requestType == BlockstoneAPI.RequestType.GET_PUBLIC) {
                    Log.i("BlockActivity.java", "Result mode : Get_Public");
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Parses the reply the same way as SET_PUBLIC.
                            if (result.startsWith("State:")) {
                                String state = result.substring(result.indexOf(":") + 1);
                                if (state.contains("Public"))
                                    _public = true;
                                else if (state.contains("Private"))
                                    _public = false;
                                updateMenuText();
                            }
                        }
                    });
                }
                Log.i("BlockActivity.java", "Result end.");
            } else {
                Log.i("BlockActivity.java", "Bad result.");
            }
        }

    }

    private void goBack() {
        Log.i("BlockActivity.java", "Redirecting to BlocksActivity.java");
        // finish closes this screen and returns to the activity that started it, such as
        // BlocksActivity.
        finish();
    }

    @Override
    protected void onRestart() {
        Log.i("BlockActivity.java", "Restart event, checking if not logged in.");
        BlockstoneAPI api = BlockstoneAPI.getInstance();
        // Registers as callback before validating, so the reply passes through handleResult's
        // login check.
        api.setCallback(this);
        api.validate();
        super.onRestart();
    }
}
