/*
 * Lists public blocks and opens one on tap. On creation it shows an empty list and asks the shared
 * API for the public list; the reply, a comma-separated run of name and owner pairs, becomes Block
 * objects in a BlockAdapter. Tapping an entry requests that block's content, and a successful
 * reply is unescaped and passed to PublicBlockActivity. The locked flag keeps one request in
 * flight, and every request first registers this screen as the API callback.
 */
package com.peltedex.blockstone;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PublicBlocksActivity extends AppCompatActivity implements ApiResult.Front, AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_public_blocks);

        Log.i("PubBlocksActivity.java", "Initializing list.");

        ListView view = findViewById(R.id.list_blocks);
        view.setOnItemClickListener(this);

        // An empty adapter is installed before the request, so the list has one while the reply is
        // pending.
        setBlocks(null);
        updateBlocks();
    }

    /**
     * locked is set when a list or load request starts and released in handleResult, so refreshes
     * or taps during a request are ignored.
     */
    private boolean locked = false;
    private Block[] blocks = null;
    private String blockName = null;
    /**
     * Block whose content is being loaded, kept so the reply handler can pass its name on.
     */
    private Block blockValue = null;
    private Menu _menu = null;

    private Menu getMenu() { return _menu; }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_blocks_public, menu);
        _menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success;

        switch (item.getItemId()) {
            case R.id.menu_private:
                switchPrivate();
                success = true;
                break;
            default:
                success = super.onOptionsItemSelected(item);
                break;
        }

        return success;
    }

    private  void switchPrivate() {
        Intent intent = new Intent(this, BlocksActivity.class);
        // CLEAR_TOP reuses a BlocksActivity already in the task by closing what lies above it, and
        // finish also removes this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void backClick(View view) {
        switchPrivate();
    }

    private void updateBlocks() {

        Log.i("PubBlocksActivity.java", "Updating blocks.");

        if (locked) {
            Log.i("PubBlocksActivity.java", "Locked, returing.");
            return;
        }

        locked = true;

        BlockstoneAPI bapi = BlockstoneAPI.getInstance();

        Log.i("PubBlocksActivity.java", "Setting API callback.");

        bapi.setCallback(this);

        Log.i("PubBlocksActivity.java", "Calling API.");

        bapi.listPublic();

        Log.i("PubBlocksActivity.java", "End of updating blocks.");

    }

    private void clearBlocks() {
        setBlocks(null);
    }

    private void setBlocks(String[] entries) {

        Log.i("PubBlocksActivity.java", "Setting blocks.");

        // A null list is replaced by an empty one, so the list view always gets an adapter.
        if (entries == null) {

            Log.i("PubBlocksActivity.java", "Null parameter, replacing with empty array.");

            setBlocks(new String[0]);

        } else {

            Log.i("PubBlocksActivity.java", "Getting blocks.");

            Block[] newBlocks = getBlocks(entries);

            Log.i("PubBlocksActivity.java", "Creating adapter.");

            ListAdapter ad = new BlockAdapter(this, newBlocks);
            ListView view = findViewById(R.id.list_blocks);
            view.setAdapter(ad);

            Log.i("PubBlocksActivity.java", "Setting local property.");

            blocks = newBlocks;
        }

    }

    private Block[] getBlocks(String[] array) {

        Log.i("PubBlocksActivity.java", "Calculating string array length.");

        int len = array.length;

        Block[] output;

        // Entries must come in name, owner pairs; an odd count, such as the single empty string
        // that splitting an empty list produces, gives an empty result.
        if (len % 2 == 1) {

            Log.i("PubBlocksActivity.java", "Size were odd, returning empty array.");

            output = new Block[0];
        } else {

            Log.i("PubBlocksActivity.java", "Creating output array.");

            output = new Block[len / 2];

            Log.i("PubBlocksActivity.java", "Translating blocks.");

            // Pair i, i+1 goes to slot i/2: entries a, u1, b, u2 give Block(a, u1) at 0 and
            // Block(b, u2) at 1; any null entry discards the whole list.
            for (int i = 0; i < len; i += 2) {
                String
                        name = array[i],
                        user = array[i+1];

                if (name != null && user != null) {
                    output[i/2] = new Block(name, user);
                } else {
                    Log.i("PubBlocksActivity.java", "Found invalid string state, returning.");

                    return new Block[0];
                }
            }

            Log.i("PubBlocksActivity.java", "Blocks translated, returning blocks.");

        }

        return output;
    }

    private void openBlock(Block block) {
        Log.i("PubBlocksActivity.java", "Open Block : " + block.name);

        // Ignored while another request is running; otherwise the lock is taken until handleResult
        // releases it.
        if (locked) return; else locked = true;

        BlockstoneAPI bapi = BlockstoneAPI.getInstance();
        bapi.setCallback(this);
        Log.i("PubBlocksActivity.java", "Calling API.");
        // Stored before the call so the reply, which carries only content, can be matched to a
        // name.
        blockValue = block;
        bapi.loadPublic(block.name, block.user);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Adapter ad = parent.getAdapter();
        // Only rows from a BlockAdapter are opened; other adapters are ignored.
        if (ad instanceof BlockAdapter) {
            BlockAdapter blockAdapter = (BlockAdapter)ad;
            Block block = blockAdapter.getItem(position);
            openBlock(block);
        }
    }

    @Override
    public void handleResult(BlockstoneAPI.RequestType type, boolean success, boolean fail, String result) {

        Log.i("PubBlocksActivity.java", "Got api result.");

        // A rejected key clears the shared login state before this callback runs, so any reply
        // type can send the user back to the start screen.
        if (!BlockstoneAPI.loggedIn()) {
            Log.i("PubBlocksActivity.java", "Not logged in, returning to main screen.");
            Intent intent = new Intent(this, StartupActivity.class);
            startActivity(intent);
        } else {

            Log.i("PubBlocksActivity.java", "Checking result state.");

            // Every branch of the logged-in path below releases locked, so the next list or open
            // can start.
            if (fail) {

                Log.i("PubBlocksActivity.java", "Fail result received.");

                if (type == BlockstoneAPI.RequestType.LIST_PUBLIC) {

                    Log.i("PubBlocksActivity.java", "Fail type : List.");

                    // A failed list empties the view rather than keeping the previous entries.
                    clearBlocks();
                }

                locked = false;
            } else if (!success) {
                Log.i("PubBlocksActivity.java", "Non-success received.");
                locked = false;
            } else {

                Log.i("PubBlocksActivity.java", "Successful result received.");

                if (type == BlockstoneAPI.RequestType.LIST_PUBLIC) {
                    Log.i("PubBlocksActivity.java", "Success Type : List");

                    // Text after the first colon is the list: PublicBlocks:a,u1,b,u2 yields the
                    // entries a, u1, b, u2; a reply without this prefix leaves the list unchanged.
                    if (result.startsWith("PublicBlocks:")) {

                        Log.i("PubBlocksActivity.java", "Got public blocks.");

                        String list = result.substring(result.indexOf(":") + 1);
                        String[] blocks = list.split(",");

                        Log.i("PubBlocksActivity.java", "Setting public blocks : " + list);

                        setBlocks(blocks);
                    }

                    Log.i("PubBlocksActivity.java", "List end.");

                    locked = false;
                }else if (type == BlockstoneAPI.RequestType.LOAD_PUBLIC) {

                    Log.i("PubBlocksActivity.java", "Success type : Load_Public");

                    String name = blockValue.name;

                    // Without the PublicBlock: prefix there is no content to show, so the lock is
                    // released and nothing opens.
                    if (!result.startsWith("PublicBlock:")) {

                        Log.i("PubBlocksActivity.java", "Did not get content.");

                        locked = false;
                    } else {

                        String content = result.substring(result.indexOf(":") + 1);

                        Log.i("PubBlocksActivity.java", "Got content : " + content);

                        // Undoes HTML escaping and turns the <br> separators the API rejoined into
                        // newlines; &amp; is replaced last, so &amp;lt; becomes the text &lt;
                        // rather than <.
                        content = content.replace("<br>", "\n").replace("<br />", "\n").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");

                        Intent intent = new Intent(this, PublicBlockActivity.class);
                        intent.putExtra("text_name", name);
                        intent.putExtra("text_content", content);

                        Log.i("PubBlocksActivity.java", "Redirecting to PublicBlockActivity.java");

                        startActivity(intent);

                        locked = false;
                    }

                } else {
                    // Other successful replies, such as the validation started by onRestart, only
                    // release the lock.
                    locked = false;
                }

            }

        }

    }
    @Override
    protected void onRestart() {
        Log.i("PubBlocksActivity.java", "Restart event, checking if not logged in.");

        BlockstoneAPI bapi = BlockstoneAPI.getInstance();
        // Registers this screen before revalidating so the reply comes here, where an invalid key
        // leads to the start screen.
        bapi.setCallback(this);
        bapi.validate();

        super.onRestart();
    }
}
