package com.peltedex.blockstone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BlocksTest extends StubServerTest {

    private static final String CONTENT = "a <b> & c\nsecond line";

    private static String rows(Activity activity) {
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.list_blocks)).getAdapter();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++)
            sb.append(sb.length() > 0 ? "," : "").append(adapter.getItem(i));
        return sb.toString();
    }

    private static void tap(Activity activity, String row) {
        ListView list = (ListView) activity.findViewById(R.id.list_blocks);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (row.equals(item instanceof Block ? ((Block) item).name : item)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + row);
    }

    private static BlocksActivity openBlocks() throws InterruptedException {
        BlocksActivity blocks = Robolectric.setupActivity(BlocksActivity.class);
        awaitResult();
        return blocks;
    }

    private static BlockActivity openEditor(Intent intent) throws InterruptedException {
        BlockActivity editor = Robolectric.buildActivity(BlockActivity.class, intent).setup().get();
        awaitResult(); // the public state, asked for when the menu is made
        return editor;
    }

    private static Intent editing(String name, String content) {
        return new Intent().putExtra("edit_name", name).putExtra("edit_content", content);
    }

    private static String publicTitle(Activity editor) {
        Toolbar bar = (Toolbar) editor.findViewById(R.id.action_bar);
        return bar.getMenu().findItem(R.id.menu_public).getTitle().toString();
    }

    @Test
    public void ownListLoadsAndRefreshesByMenuAndSwipe() throws Exception {
        signedInUser();
        BlocksActivity blocks = openBlocks();
        assertEquals(0, ((ListView) blocks.findViewById(R.id.list_blocks)).getCount());

        saveBlock("alpha", "1");
        shadowOf(blocks).clickMenuItem(R.id.menu_refresh);
        awaitResult();
        assertEquals("alpha", rows(blocks));

        saveBlock("beta", "2");
        blocks.onRefresh();
        awaitResult();
        assertEquals("alpha,beta", rows(blocks));
    }

    @Test
    public void tappingABlockOpensItWithItsContentRestored() throws Exception {
        signedInUser();
        saveBlock("note", CONTENT);
        BlocksActivity blocks = openBlocks();
        tap(blocks, "note");
        awaitResult();

        BlockActivity editor = openEditor(next(blocks, BlockActivity.class));
        assertEquals("note", text(editor, R.id.edit_name));
        assertEquals(CONTENT, text(editor, R.id.edit_content));
    }

    @Test
    public void tappingABlockThatIsGoneOpensNothing() throws Exception {
        signedInUser();
        saveBlock("gone", "x");
        BlocksActivity blocks = openBlocks();
        BlockstoneAPI.getInstance().deleteBlock("gone");
        awaitResult();

        tap(blocks, "gone");
        awaitResult();
        assertTrue(BlockstoneAPI.getInstance().isFail());
        assertNull(shadowOf(blocks).getNextStartedActivity());
    }

    @Test
    public void newBlockIsSavedByButtonAndMenu() throws Exception {
        signedInUser();
        BlocksActivity blocks = openBlocks();
        click(blocks, R.string.btn_new);
        BlockActivity editor = openEditor(next(blocks, BlockActivity.class));
        assertEquals("", text(editor, R.id.edit_name));

        type(editor, R.id.edit_name, "fresh");
        type(editor, R.id.edit_content, CONTENT);
        editor.findViewById(R.id.btn_save).performClick();
        awaitResult();
        assertEquals("Saved!", ShadowToast.getTextOfLatestToast());

        type(editor, R.id.edit_content, "changed");
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        awaitResult();
        assertEquals("true<br>Block:changed", post("mode=get&name=fresh&key=" + BlockstoneAPI.apiKey()));

        click(editor, R.string.btn_back);
        assertTrue(editor.isFinishing());
        blocks.onRefresh();
        awaitResult();
        assertEquals("fresh", rows(blocks));
    }

    @Test
    public void savingWithoutANameSavesNothing() throws Exception {
        signedInUser();
        BlockActivity editor = openEditor(new Intent());
        type(editor, R.id.edit_content, "orphan");
        editor.findViewById(R.id.btn_save).performClick();
        awaitResult();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("true<br>Blocks:", post("mode=list&key=" + BlockstoneAPI.apiKey()));
    }

    @Test
    public void longPressAndMenuDeleteTheBlockAndGoBack() throws Exception {
        signedInUser();
        saveBlock("one", "1");
        saveBlock("two", "2");
        BlockActivity editor = openEditor(editing("one", "1"));
        editor.findViewById(R.id.btn_save).performLongClick();
        awaitResult();
        assertTrue(editor.isFinishing());

        editor = openEditor(editing("two", "2"));
        shadowOf(editor).clickMenuItem(R.id.menu_delete);
        awaitResult();
        assertTrue(editor.isFinishing());
        assertEquals(0, ((ListView) openBlocks().findViewById(R.id.list_blocks)).getCount());
    }

    @Test
    public void menuTogglesThePublicStateAndShowsIt() throws Exception {
        signedInUser();
        saveBlock("shared", "1");
        BlockActivity editor = openEditor(editing("shared", "1"));
        assertEquals("Make public", publicTitle(editor));

        shadowOf(editor).clickMenuItem(R.id.menu_public);
        awaitResult();
        assertEquals("Make private", publicTitle(editor));
        editor = openEditor(editing("shared", "1"));
        assertEquals("Make private", publicTitle(editor));

        shadowOf(editor).clickMenuItem(R.id.menu_public);
        awaitResult();
        assertEquals("Make public", publicTitle(editor));
    }

    @Test
    public void publicBlocksListOpensReadOnlyAndSwitchesBack() throws Exception {
        String owner = signedInUser();
        saveBlock("recipe", CONTENT);
        BlockstoneAPI.getInstance().makePublic("recipe");
        awaitResult();
        saveBlock("secret", "hidden");

        signedInUser();
        BlocksActivity blocks = openBlocks();
        shadowOf(blocks).clickMenuItem(R.id.menu_others);
        PublicBlocksActivity others = Robolectric.buildActivity(PublicBlocksActivity.class,
                next(blocks, PublicBlocksActivity.class)).setup().get();
        awaitResult();

        ListView list = (ListView) others.findViewById(R.id.list_blocks);
        int row = -1;
        for (int i = 0; i < list.getCount(); i++) {
            Block block = (Block) list.getAdapter().getItem(i);
            assertFalse("secret".equals(block.name) && owner.equals(block.user));
            if ("recipe".equals(block.name) && owner.equals(block.user)) row = i;
        }
        View view = list.getAdapter().getView(row, null, list);
        assertEquals("recipe", ((TextView) view.findViewById(R.id.text_name)).getText().toString());
        assertEquals(owner, ((TextView) view.findViewById(R.id.text_user)).getText().toString());

        list.performItemClick(null, row, row);
        awaitResult();
        PublicBlockActivity block = Robolectric.buildActivity(PublicBlockActivity.class,
                next(others, PublicBlockActivity.class)).setup().get();
        assertEquals("recipe", text(block, R.id.edit_name));
        assertEquals(CONTENT, text(block, R.id.edit_content));
        click(block, R.string.btn_back);
        assertTrue(block.isFinishing());

        shadowOf(others).clickMenuItem(R.id.menu_private);
        next(others, BlocksActivity.class);
    }
}
