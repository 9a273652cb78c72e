/*
 * Lists block names and opens a chosen block in BlockActivity. Every server call goes through the
 * shared BlockstoneAPI with this activity as callback, and handleResult receives the reply. The
 * locked flag lets only one listBlocks or getBlock request be outstanding; it is set when a
 * request is sent and cleared when its result is handled. A resume_block extra opens that block
 * directly instead of loading the list. If that GET_BLOCK fails, the openBlock flag makes
 * handleResult fall back to loading the list.
 */
package com.peltedex.blockstone;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

public class BlocksActivity extends AppCompatActivity
        implements
        ApiResult.Front,
        AdapterView.OnItemClickListener,
        SwipeRefreshLayout.OnRefreshListener {

    private Menu _menu;

    /**
     * True only while the resume_block request is pending, so a failed or unsuccessful GET_BLOCK
     * for it falls back to listing. It is cleared on every logged-in result.
     */
    private boolean openBlock = false;
    private String[] blocks = null;
    /**
     * Name passed to the last openBlock call. It is read back when GET_BLOCK content arrives,
     * because the name is not taken from the reply.
     */
    private String blockName = null;
    /**
     * While set, updateBlocks and openBlock send nothing. This prevents a second list or get
     * request from overlapping a pending one.
     */
    private boolean locked = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocks);
        Log.i("BlocksActivity.java", "Initializing list");
        ListView view = findViewById(R.id.list_blocks);
        view.setOnItemClickListener(this);
        // Starts with an empty adapter so the list has one before any reply.
        setBlocks(null);

        SwipeRefreshLayout layout = findViewById(R.id.swiperefresh);
        layout.setOnRefreshListener(this);

        Bundle bundle = getIntent().getExtras();
        Log.i("BlocksActivity.java", "Checking bundle");
        if(bundle != null) {
            Log.i("BlocksActivity.java", "Found bundle");
            String block = bundle.getString("resume_block", null);
            // With resume_block the block is opened directly and the list is not requested yet.
            if(block != null) {
                Log.i("BlocksActivity.java", "Bundle has blocks.");
                openBlock = true;
                openBlock(block);
            } else {
                Log.i("BlocksActivity.java", "Bundle had no data.");
                updateBlocks();
            }
        } else {
            Log.i("BlocksActivity.java", "No bundle found.");
            updateBlocks();
        }
    }

    //----- Menu

    private Menu getMenu() {
        return _menu;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_blocks, menu);
        _menu = menu;
        return true;
    }

    @Override
    public void onRefresh() {
        // The list is emptied and the spinner stopped at once, not when the reply arrives. If
        // another request is still pending, updateBlocks does nothing because of locked.
        setBlocks(null);
        updateBlocks();

        SwipeRefreshLayout layout = findViewById(R.id.swiperefresh);
        if(layout.isRefreshing())
            layout.setRefreshing(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                onRefresh();
                break;
            case R.id.menu_others:
                switchPublic();
                break;
            case R.id.menu_logout:
                logout();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    //----- Events and actions

    private void switchPublic() {
        Intent i = new Intent(this, PublicBlocksActivity.class);
        // finish removes this list from the back stack. CLEAR_TOP clears any activities above an
        // existing PublicBlocksActivity.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    private void updateBlocks() {
        Log.i("BlocksActivity.java", "Updating blocks.");
        if(!locked) {
            locked = true;
            BlockstoneAPI api = BlockstoneAPI.getInstance();
            Log.i("BlocksActivity.java", "Setting API callback.");
            api.setCallback(this);
            Log.i("BlocksActivity.java", "Calling API.");
            api.listBlocks();
        }
    }

    private void clearBlocks() {
        setBlocks(null);
    }

    private void setBlocks(String[] blocks) {
        Log.i("BlocksActivity.java", "Setting blocks.");
        // Null becomes an empty array, so the field and the adapter are never null after onCreate.
        if(blocks == null) {
            Log.i("BlocksActivity.java", "Null parameter, replacing with empty array.");
            setBlocks(new String[0]);
        } else {
            Log.i("BlocksActivity.java", "Creating adapter");
            // A new adapter is built on each call instead of updating the previous one.
            ListAdapter ad = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, blocks);
            ListView view = findViewById(R.id.list_blocks);
            view.setAdapter(ad);
            Log.i("BlocksActivity.java", "Setting local property.");
            this.blocks = blocks;
        }
    }

    public void newBlock(View view) {
        Log.i("BlocksActivity.java", "New block.");
        Intent i = new Intent(this, BlockActivity.class);
        startActivity(i);
    }

    public void signoutClick(View view) {
        logout();
    }

    private void logout() {
        Log.i("BlocksActivity.java", "Signout button clicked.");
        BlockstoneAPI api = BlockstoneAPI.getInstance();
        api.setCallback(this);
        Log.i("BlocksActivity.java", "Calling API.");
        api.logout();
    }

    private void openBlock(String name) {
        Log.i("BlocksActivity.java", "Open Block : " + name);
        if(!locked) {
            locked = true;
            BlockstoneAPI api = BlockstoneAPI.getInstance();
            api.setCallback(this);
            Log.i("BlocksActivity.java", "Calling API.");
            blockName = name;
            api.getBlock(name);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.i("BlocksActivity.java", "Clicked Item.");
        // Rows hold the name strings given to setBlocks, so the row text is the block name.
        String item = String.valueOf(parent.getItemAtPosition(position));
        Log.i("BlocksActivity.java", "Item Name : " + item);

        openBlock(item);
    }

    public void handleResult(BlockstoneAPI.RequestType requestType, boolean success, boolean fail, String result) {
        // With no login, StartupActivity opens with action=signout and the result is otherwise
        // ignored.
        if(!BlockstoneAPI.loggedIn()) {
            Intent i = new Intent(this, StartupActivity.class);
            i.putExtra("action", "signout");
            startActivity(i);
        } else {
            Log.i("BlocksActivity.java", "Got result.");
            // The flag is read and cleared before branching, so only the first result after a
            // resume_block request can trigger the fallback.
            boolean openingBlock = openBlock;
            openBlock = false;
            // A failed resume GET_BLOCK unlocks first so updateBlocks can send the list request. A
            // failed LIST_BLOCKS empties the list.
            if (fail) {
                Log.i("BlocksActivity.java", "Fail result received.");
                if(requestType == BlockstoneAPI.RequestType.GET_BLOCK && openingBlock) {
                    Log.i("BlocksActivity.java", "Fail type : Get");
                    locked = false;
                    updateBlocks();
                }
                else {
                    if (requestType == BlockstoneAPI.RequestType.LIST_BLOCKS) {
                        Log.i("BlocksActivity.java", "Fail type : List");
                        clearBlocks();
                    }
                    locked = false;
                }
            } else if (!success) {
                Log.i("BlocksActivity.java", "Non-success received.");
                if(requestType == BlockstoneAPI.RequestType.GET_BLOCK && openingBlock) {
                    locked = false;
                    Log.i("BlocksActivity.java", "Non-success type : Get");
                    updateBlocks();
                }
                else {
                    locked = false;
                }
            } else {
                Log.i("BlocksActivity.java", "Successful result received.");
                if(requestType == BlockstoneAPI.RequestType.LIST_BLOCKS) {
                    Log.i("BlocksActivity.java", "Success type : List");
                    // For example, "Blocks:a,b" gives [a, b]. "Blocks:" gives an empty array,
                    // because splitting "" would produce one empty name. A reply without the
                    // prefix leaves the list as it was.
                    if (result.startsWith("Blocks:")) {
                        Log.i("BlocksActivity.java", "Got blocks.");
                        String list = result.substring(result.indexOf(":") + 1);
                        String[] blocks = list.isEmpty() ? new String[0] : list.split(",");
                        Log.i("BlocksActivity.java", "Setting blocks : " + list);
                        setBlocks(blocks);
                    }
                    Log.i("BlocksActivity.java", "List end.");
                    locked = false;
                } else if(requestType == BlockstoneAPI.RequestType.GET_BLOCK) {
                    Log.i("BlocksActivity.java", "Success type : Get");
                    String name = this.blockName;
                    if(!result.startsWith("Block:")) {
                        Log.i("BlocksActivity.java", "Did not get content.");
                        locked = false;
                    } else {
                        // &amp; is replaced last so each entity is decoded only once: "x&amp;lt;y"
                        // becomes "x&lt;y", not "x<y".
                        String content = result.substring(result.indexOf(":") + 1);
                        Log.i("BlocksActivity.java", "Got content : " + content);
                        content = content.replace("<br>", "\n").replace("<br />", "\n")
                                         .replace("&lt;", "<").replace("&gt;", ">")
                                         .replace("&amp;", "&");
                        // Opens the editor with the stored name and the decoded content as the
                        // extras BlockActivity prefills from.
                        Intent intent = new Intent(this, BlockActivity.class);
                        intent.putExtra("edit_name", name);
                        intent.putExtra("edit_content", content);
                        Log.i("BlocksActivity.java", "Redirecting to BlockActivity.java");
                        startActivity(intent);
                        locked = false;
                    }
                }
            }
        }

    }

    @Override
    protected void onRestart() {
        Log.i("BlocksActivity.java", "Restart event, checking if not logged in.");
        BlockstoneAPI api = BlockstoneAPI.getInstance();
        // Registers as callback before validating, so the reply reaches handleResult's login check
        // and can redirect to StartupActivity.
        api.setCallback(this);
        api.validate();
        super.onRestart();
    }
}
