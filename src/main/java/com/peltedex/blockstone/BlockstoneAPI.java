/*
 * Wraps a remote block-storage API behind one shared instance. Each public operation resets the
 * per-request state, builds named form fields and hands them to request, which adds the stored key
 * and a mode name before an ApiHandler sends them. ApiHandler returns the raw reply through
 * handleResult. handleResult splits off a boolean status line, updates the access key for login,
 * validation, logout and key-rejection replies, and records success, fail and payload. It then
 * forwards them to the single registered ApiResult.Front callback, so each screen must register
 * itself before calling an operation.
 */
package com.peltedex.blockstone;

import android.util.Log;

public class BlockstoneAPI implements ApiResult.Back {


    private final String USER_AGENT = "Mozilla/5.0";

    /**
     * Created once when the class loads; the static helpers below read its key, so every screen
     * shares one login state.
     */
    private static final BlockstoneAPI instance = new BlockstoneAPI();

    /**
     * used marks that a reply has already been taken since the last clean, so handleResult
     * processes at most one reply per request cycle.
     */
    private boolean success, fail, used;
    /**
     * apiKey is the access key sent as the key field; testKey holds a key under validation and,
     * while non-null, makes validate and every block, list and logout call return without sending
     * anything.
     */
    private String result, apiKey = null, testKey = null;
    private ApiResult.Front callback;

    private BlockstoneAPI(ApiResult.Front callback) {
        clean();
        this.callback = callback;
    }

    private BlockstoneAPI() {
        this(null);
    }

    public void clean() {
        success = false;
        fail = false;
        result = null;
        used = false;
    }

    public boolean isUsed() { return used; }
    public boolean isSuccess() { return success; }
    public boolean isFail() { return fail; }
    public String getResult() { return result; }
    public ApiResult.Front getCallback() { return callback; }

    public boolean isClean() { return !used && !success && !fail && result == null; }

    public boolean hasKey() { return apiKey != null; }

    public void login(String user, String pass) {
        // Resetting first lets handleResult accept the reply to this request, since it ignores
        // replies once used is set.
        if (!isClean()) clean();

        ApiHandler.RequestParameters pars = new ApiHandler.RequestParameters();
        pars
                .addData("username", user)
                .addData("password", pass);

        request(RequestType.LOGIN, pars);
    }

    public void register(String user, String pass, String pass2, String email) {
        if (!isClean()) clean();

        ApiHandler.RequestParameters pars = new ApiHandler.RequestParameters();
        pars
                .addData("username", user)
                .addData("password", pass)
                .addData("password2", pass2)
                .addData("email", email);

        request (RequestType.REGISTER, pars);
    }

    public void validate() { validate(apiKey); }
    /**
     * Only one validation can run at a time; the candidate key waits in testKey and becomes apiKey
     * only if the server answers with a true status line.
     */
    public void validate(String vkey) {
        if (testKey == null) {

            if (!isClean()) clean();

            ApiHandler.RequestParameters pars = new ApiHandler.RequestParameters();
            pars
                .addData("vkey", vkey);

            // Set before sending so the reply handler can promote it, and so key-using calls wait
            // until that reply clears it.
            testKey = vkey;

            request(RequestType.VALIDATE, pars);

        }
    }

    public void setBlock(String block, String data) {
        if (testKey == null) {

            if (!isClean()) clean();

            ApiHandler.RequestParameters pars = new ApiHandler.RequestParameters();
            pars
                    .addData("name", block)
                    .addData("content", data);

            request(RequestType.SET_BLOCK, pars);

        }
    }

    public void getBlock(String block) {
        if (testKey == null) {

            if (!isClean()) clean();

            ApiHandler.RequestParameters pars = new ApiHandler.RequestParameters();
            pars
                    .addData("name", block);

            request(RequestType.GET_BLOCK, pars);

        }
    }

    public void logout() {
        if (testKey == null) {

            if (!isClean()) clean();

            ApiHandler.RequestParameters pars = new ApiHandler.RequestParameters();

            request(RequestType.LOGOUT, pars);

        }
    }

    public void deleteBlock(String name) {
        if (testKey == null) {
            if (!isClean()) clean();

            ApiHandler.RequestParameters pars = new ApiHandler.RequestParameters();
            pars
                    .addData("name", name);

            request(RequestType.DEL_BLOCK, pars);
        }
    }

    public void listBlocks() {
        if (testKey == null) {
            if (!isClean()) clean();

            ApiHandler.RequestParameters pars = new ApiHandler.RequestParameters();

            request (RequestType.LIST_BLOCKS, pars);
        }
    }

    public void listPublic() {
        if (testKey == null) {
            if (!isClean()) clean();

            ApiHandler.RequestParameters pars = new ApiHandler.RequestParameters();

            request(RequestType.LIST_PUBLIC, pars);
        }
    }

    public void makePublic(String name) {
        if (testKey == null) {

            if (!isClean()) clean();

            ApiHandler.RequestParameters pars = new ApiHandler.RequestParameters();

            pars
                    .addData("name", name);

            request(RequestType.SET_PUBLIC, pars);

        }
    }

    public void getPublic(String name) {
        if (testKey == null) {
            if (!isClean()) clean();

            ApiHandler.RequestParameters pars = new ApiHandler.RequestParameters();

            pars
                    .addData("name", name);

            request(RequestType.GET_PUBLIC, pars);

        }
    }

    public void loadPublic(String name, String user) {
        if (testKey == null) {

            if (!isClean()) clean();

            ApiHandler.RequestParameters pars = new ApiHandler.RequestParameters();

            pars
                    .addData("name", name)
                    .addData("user", user);

            request(RequestType.LOAD_PUBLIC, pars);

        }
    }

    @Override
    public void handleResult(RequestType type, String result) {
        // A reply is ignored while used is still set from an earlier one; only clean, which every
        // operation calls first, reopens it.
        if (!used) {

            used = true;

            // First line holds the success flag, the remaining lines the payload.
            String[] lines = result.split("<br>");

            // A reply with no <br> at all is dropped: used stays set, no state changes and the
            // callback is not called.
            if (lines.length > 1) {

                // Boolean.parseBoolean accepts true in any letter case; any other first line,
                // including an empty one, counts as a failure.
                boolean
                        success = Boolean.parseBoolean(lines[0].trim()),
                        fail = false;

                if (!success)
                    fail = true;

                String res = lines[1];
                String _result;

                if (success) {
                    Log.i("BlockstoneAPI.java", "Result successful");
                    if (type == RequestType.LOGIN) {
                        Log.i("BlockstoneAPI.java", "Mode : Login");
                        // The key is everything after the first colon, trimmed, so a payload line
                        // of AccessKey: k1 stores k1; a successful login without this prefix
                        // leaves apiKey unchanged.
                        if (res.startsWith("AccessKey:")) {
                            String akey = res.substring(res.indexOf(":") + 1);
                            akey = akey.trim();
                            Log.i("BlockstoneAPI.java", "Found Access Key.");
                            apiKey = akey;
                        }
                    } else if (type == RequestType.VALIDATE) {
                        // A successful validation makes the candidate key the active one and
                        // clears testKey, which reopens the guarded operations.
                        if (testKey != null) {
                            apiKey = testKey;
                        }
                        testKey = null;
                    } else if (type == RequestType.LOGOUT) {
                        apiKey = null;
                    }
                } else if (fail) {
                    // These two messages mean the server rejected the current key, so it is
                    // dropped and loggedIn turns false for every screen.
                    if (res.trim().contains("Session expired") || res.trim().contains("Invalid access key"))
                        apiKey = null;
                    // Clearing testKey after a failed validation reopens the guarded operations;
                    // the rejected candidate never becomes apiKey.
                    if ((type == RequestType.VALIDATE)) testKey = null;
                }

                this.success = success;
                this.fail = fail;

                StringBuilder sb = new StringBuilder();

                // Rejoins every line after the status line with the original separator, so
                // true<br>a<br>b yields a<br>b.
                for (int i = 1; i < lines.length; i++) {
                    if (i > 1)
                        sb.append("<br>");
                    sb.append(lines[i]);
                }

                _result = sb.toString();

                this.result = _result;

                // The callback runs after apiKey was updated, which is why screens can check
                // loggedIn inside it.
                if (callback != null)
                    callback.handleResult(type, success, fail, _result);

            }

        }
    }

    public void request(RequestType type, ApiHandler.RequestParameters parameters) {
        if (type != null) {

            // Login, registration and validation carry their own credentials or candidate key, so
            // the stored key is added only to the other modes and only when one is held.
            if (type != RequestType.LOGIN && type != RequestType.REGISTER && type != RequestType.VALIDATE && apiKey != null) {
                parameters.addData("key", apiKey);
            }

            parameters.addData("mode", type.getModeName());

            // Exceptions from sending are printed and swallowed; no reply then arrives, so the
            // callback is not called.
            try {

                postRequest(type, parameters);

            }catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }

    public void postRequest(RequestType type, ApiHandler.RequestParameters parameters) throws Exception {
        // A new ApiHandler per request, given this object as the receiver of its reply; the
        // parameters travel as a single string.
        ApiHandler handle = new ApiHandler(this);
        RequestData data = new RequestData(type, parameters.toString());
        handle.execute(data);
    }

    public void setCallback(ApiResult.Front callback) {
        // callback must not be null: getClass here would throw NullPointerException before it is
        // stored.
        Log.i("BlockstoneAPI.java", "Setting callback to " + callback.getClass().getName());
        this.callback = callback;
        Log.i("BlockstoneAPI.java", "Callback set to " + this.callback.getClass().getName());
    }

    public static BlockstoneAPI getInstance() {
        return instance;
    }

    /**
     * Static shortcuts to the shared instance, letting screens test the login state inside their
     * callbacks.
     */
    public static final String apiKey() {
        return instance.apiKey;
    }

    public static final boolean loggedIn() {
        return instance.apiKey != null;
    }

    public static class RequestData {

        public final RequestType type;
        public final String parameters;

        public RequestData(RequestType type, String parameters) {
            this.type = type;
            this.parameters = parameters;
        }

    }

    /**
     * Each constant carries the mode name that request sends as the mode field.
     */
    public static enum RequestType {
        LOGIN("login"),
        REGISTER("reg"),
        SET_BLOCK("set"),
        GET_BLOCK("get"),
        DEL_BLOCK("delete"),
        LIST_BLOCKS("list"),
        VALIDATE("validate"),
        LOGOUT("exit"),
        SET_PUBLIC("setpublic"),
        LIST_PUBLIC("listpublic"),
        GET_PUBLIC("getpublic"),
        LOAD_PUBLIC("loadpublic");

        private RequestType(String modename) {
            this.modeName = modename;
        }

        private String modeName;

        public String getModeName() {
            return modeName;
        }
    }

}
