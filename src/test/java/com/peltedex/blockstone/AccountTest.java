package com.peltedex.blockstone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;
import android.widget.Button;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends StubServerTest {

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static SignupActivity fillSignup(String user, String password2) {
        SignupActivity signup = Robolectric.setupActivity(SignupActivity.class);
        type(signup, R.id.edit_username, user);
        type(signup, R.id.edit_password, PASSWORD);
        type(signup, R.id.edit_password2, password2);
        type(signup, R.id.edit_email, user + "@example.com");
        click(signup, R.string.btn_signup);
        return signup;
    }

    private static SigninActivity fillSignin(String user, String password) {
        SigninActivity signin = Robolectric.setupActivity(SigninActivity.class);
        type(signin, R.id.edit_username, user);
        type(signin, R.id.edit_password, password);
        return signin;
    }

    @Test
    public void signUpRegistersAndGoesToStartup() throws Exception {
        SignupActivity signup = fillSignup("new" + System.nanoTime(), PASSWORD);
        awaitResult();
        assertEquals("Registration Successful.", ShadowToast.getTextOfLatestToast());
        next(signup, StartupActivity.class);
    }

    @Test
    public void signUpFailuresShowTheReasonAndClearThePasswords() throws Exception {
        SignupActivity signup = fillSignup("new" + System.nanoTime(), "other");
        awaitResult();
        assertEquals(" Passwords do not match.", text(signup, R.id.text_message));
        assertEquals("", text(signup, R.id.edit_password));
        assertEquals("", text(signup, R.id.edit_password2));

        String taken = signedInUser();
        signup = fillSignup(taken, PASSWORD);
        awaitResult();
        assertEquals(" Name taken.", text(signup, R.id.text_message));
        assertEquals(taken, text(signup, R.id.edit_username));
    }

    @Test
    public void signInStoresTheKeyAndOpensBlocks() throws Exception {
        String user = signedInUser();
        SigninActivity signin = fillSignin(user, PASSWORD);
        signin.findViewById(R.id.btn_save).performClick();
        awaitResult();
        next(signin, BlocksActivity.class);
        assertEquals(BlockstoneAPI.apiKey(), prefs("api_pref").getString("api_key", null));
        assertEquals(user, prefs("api_pref").getString("api_user", null));
    }

    @Test
    public void signInFailureShowsTheReasonAndClearsThePassword() throws Exception {
        SigninActivity signin = fillSignin(signedInUser(), "wrong");
        signin.findViewById(R.id.btn_save).performClick();
        awaitResult();
        assertEquals(" Wrong username or password.", text(signin, R.id.text_message));
        assertEquals("", text(signin, R.id.edit_password));
        assertNull(shadowOf(signin).getNextStartedActivity());
    }

    @Test
    public void usernameGoesFromSigninToSignupAndBack() {
        SigninActivity signin = fillSignin("carol", "");
        click(signin, R.string.btn_signup);
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class, next(signin, SignupActivity.class)).setup().get();
        assertEquals("carol", text(signup, R.id.edit_username));

        type(signup, R.id.edit_username, "dave");
        click(signup, R.string.btn_back);
        signin = Robolectric.buildActivity(SigninActivity.class, next(signup, SigninActivity.class)).setup().get();
        assertEquals("dave", text(signin, R.id.edit_username));
    }

    @Test
    public void longPressRemembersTheLoginForTheNextStart() throws Exception {
        String user = signedInUser();
        SigninActivity signin = fillSignin(user, PASSWORD);
        ((Button) signin.findViewById(R.id.btn_save)).performLongClick();
        String login = prefs(SigninActivity.REMEMBER_LOGIN_PREF).getString("login", "");
        assertFalse(login.contains(Base64.encodeToString(PASSWORD.getBytes(), Base64.DEFAULT).trim()));

        StartupActivity startup = Robolectric.setupActivity(StartupActivity.class);
        awaitResult();
        next(startup, BlocksActivity.class);
        assertEquals(BlockstoneAPI.apiKey(), prefs("api_pref").getString("api_key", null));
        assertEquals(user, prefs("api_pref").getString("api_user", null));

        signin = Robolectric.setupActivity(SigninActivity.class);
        awaitResult();
        next(signin, BlocksActivity.class);
    }

    @Test
    public void startupWithALiveKeyResumesTheBlock() throws Exception {
        signedInUser();
        saveBlock("todo", "milk");
        prefs("api_pref").edit().putString("api_key", BlockstoneAPI.apiKey()).apply();

        Intent resume = new Intent(RuntimeEnvironment.getApplication(), StartupActivity.class)
                .putExtra("resume_state", "block").putExtra("resume_name", "todo");
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class, resume).setup().get();
        awaitResult();
        Intent blocks = next(startup, BlocksActivity.class);
        assertEquals("todo", blocks.getStringExtra("resume_block"));

        BlocksActivity list = Robolectric.buildActivity(BlocksActivity.class, blocks).setup().get();
        awaitResult();
        Intent block = next(list, BlockActivity.class);
        assertEquals("todo", block.getStringExtra("edit_name"));
        assertEquals("milk", block.getStringExtra("edit_content"));
    }

    @Test
    public void startupWithADeadKeyRemovesItThenSignsInOrAutoLogsIn() throws Exception {
        prefs("api_pref").edit().putString("api_key", "dead").apply();
        StartupActivity startup = Robolectric.setupActivity(StartupActivity.class);
        awaitResult();
        next(startup, SigninActivity.class);
        assertFalse(prefs("api_pref").contains("api_key"));

        SigninActivity signin = fillSignin(signedInUser(), PASSWORD);
        ((Button) signin.findViewById(R.id.btn_save)).performLongClick();
        prefs("api_pref").edit().putString("api_key", "dead").apply();
        startup = Robolectric.setupActivity(StartupActivity.class);
        awaitResult();
        next(startup, BlocksActivity.class);
        assertEquals(BlockstoneAPI.apiKey(), prefs("api_pref").getString("api_key", null));
    }

    @Test
    public void signOutForgetsTheLoginAndGoesToSignin() throws Exception {
        signedInUser();
        prefs("api_pref").edit().putString("api_key", BlockstoneAPI.apiKey()).apply();
        prefs(SigninActivity.REMEMBER_LOGIN_PREF).edit().putString("login", "dXNlcg==:cGFzcw==").apply();
        BlocksActivity blocks = Robolectric.setupActivity(BlocksActivity.class);
        awaitResult();

        shadowOf(blocks).clickMenuItem(R.id.menu_logout);
        awaitResult();
        assertFalse(BlockstoneAPI.loggedIn());
        next(blocks, StartupActivity.class);
        click(blocks, R.string.btn_signout);
        awaitResult();
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class, next(blocks, StartupActivity.class)).setup().get();
        awaitResult();
        Intent signinIntent = next(startup, SigninActivity.class);
        assertTrue(signinIntent.getBooleanExtra("signout", false));
        Robolectric.buildActivity(SigninActivity.class, signinIntent).setup();
        assertFalse(prefs(SigninActivity.REMEMBER_LOGIN_PREF).contains("login"));
        assertFalse(prefs("api_pref").contains("api_key"));
    }

    @Test
    public void restartWithADeadKeyGoesBackToStartup() throws Exception {
        for (Class<? extends Activity> screen : Arrays.asList(BlocksActivity.class, BlockActivity.class,
                PublicBlocksActivity.class, PublicBlockActivity.class)) {
            signedInUser();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
            awaitResult();
            post("mode=exit&key=" + BlockstoneAPI.apiKey());

            controller.pause().stop().restart();
            awaitResult();
            assertFalse(BlockstoneAPI.loggedIn());
            next(controller.get(), StartupActivity.class);
        }
    }
}
