/*
 * Shows one public block, passed in as name and content extras, in two edit fields, and on
 * returning to the screen revalidates the shared access key, sending the user to StartupActivity
 * when the key is no longer valid.
 */
package com.peltedex.blockstone;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

public class PublicBlockActivity extends AppCompatActivity implements ApiResult.Front {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_public_block);

        Log.i("PubBlockActivity.java", "<init>");

        Bundle textBundle = getIntent().getExtras();

        Log.i("PubBlockActivity.java", "Testing bundle.");

        if (textBundle != null) {

            Log.i("PubBlockActivity.java", "Found bundle.");

            String
                    name = textBundle.getString("text_name", null),
                    content = textBundle.getString("text_content", null);

            // Both extras must be present; if either is missing the fields keep their layout
            // defaults.
            if (name != null && content != null) {

                Log.i("PubBlockActivity.java", "Got data.");

                Log.i("PubBlockActivity.java", "Name : " + name);

                Log.i("PubBlockActivity.java", "Content : " + content);

                EditText
                        nameEdit = findViewById(R.id.edit_name),
                        contentEdit = findViewById(R.id.edit_content);

                nameEdit.setText(name);
                contentEdit.setText(content);

                Log.i("PubBlockActivity.java", "Data set.");
            }

        } else {
            Log.i("PubBlockActivity.java", "No bundle found.");
        }

        Log.i("PubBlockActivity.java", "<init> end.");

    }

    public void backClick(View view) {
        Log.i("PubBlockActivity.java", "Back clicked, redirecting to PublicBlocksActivity.java");
        finish();
    }

    @Override
    protected void onRestart() {
        Log.i("PubBlockActivity.java", "Restart event, checking if not logged in.");

        BlockstoneAPI bapi = BlockstoneAPI.getInstance();
        // Registering first makes the validation reply arrive in handleResult here rather than at
        // the screen that last used the API.
        bapi.setCallback(this);
        bapi.validate();

        super.onRestart();
    }

    @Override
    public void handleResult(BlockstoneAPI.RequestType type, boolean success, boolean fail, String result) {

        // Every reply type is handled the same way: only the shared login state is checked, which
        // the API clears when the server reports an expired session or an invalid key.
        if (!BlockstoneAPI.loggedIn()) {
            Intent intent = new Intent(this, StartupActivity.class);
            startActivity(intent);
        }

    }
}
