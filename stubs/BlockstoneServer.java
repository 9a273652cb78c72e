/*
 * Stand-in for the app's web API (the PHP server that ApiHandler posts to), which can't be had
 * here. It keeps users, access keys and each user's named blocks in memory, and answers in the
 * protocol that BlockstoneAPI speaks: a form POST whose field "mode" names the request, answered
 * by "true" or "false", then "<br>", then the payload.
 *
 * Run: java stubs/BlockstoneServer.java <port>
 * and start the app with -Dblockstone.url=http://127.0.0.1:<port>/BlockStone/app.php
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class BlockstoneServer {

    static class User {
        final String password;
        final Map<String, Entry> blocks = new LinkedHashMap<>();

        User(String password) {
            this.password = password;
        }
    }

    static class Entry {
        String content;
        boolean open;
    }

    private final Map<String, User> users = new HashMap<>();
    private final Map<String, String> keys = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        BlockstoneServer api = new BlockstoneServer();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", api::handle);
        server.start();
        System.out.println("BlockstoneServer listening on http://127.0.0.1:" + port + "/BlockStone/app.php");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        byte[] reply = answer(form).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private static String ok(String payload) {
        return "true<br>" + payload;
    }

    private static String failed(String reason) {
        return "false<br>Failed: " + reason;
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }

    // Content goes out as HTML text on one line: the app turns it back.
    private static String escape(String content) {
        return content.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\r\n", "<br>").replace("\n", "<br>").replace("\r", "<br>");
    }

    String answer(Map<String, String> form) {
        String mode = String.valueOf(form.get("mode"));
        String name = form.get("name");
        switch (mode) {
            case "login": {
                User user = users.get(form.get("username"));
                if (user == null || !user.password.equals(form.get("password")))
                    return failed("Wrong username or password");
                String key = UUID.randomUUID().toString().replace("-", "");
                keys.put(key, form.get("username"));
                return ok("AccessKey:" + key);
            }
            case "reg": {
                String username = form.get("username"), password = form.get("password");
                if (empty(username) || empty(password) || empty(form.get("password2")) || empty(form.get("email")))
                    return failed("Fill in every field");
                if (!password.equals(form.get("password2")))
                    return failed("Passwords do not match");
                if (users.containsKey(username))
                    return failed("Name taken");
                users.put(username, new User(password));
                return ok("Registered");
            }
            case "validate":
                return keys.containsKey(form.get("vkey")) ? ok("Valid") : "false<br>Invalid access key";
            default:
                break;
        }

        String username = keys.get(form.get("key"));
        if (username == null)
            return "false<br>Invalid access key";
        Map<String, Entry> blocks = users.get(username).blocks;
        Entry block = blocks.get(name);
        switch (mode) {
            case "exit":
                keys.remove(form.get("key"));
                return ok("Signed out");
            case "list":
                return ok("Blocks:" + String.join(",", blocks.keySet()));
            case "set":
                if (empty(name))
                    return failed("No name");
                if (block == null)
                    blocks.put(name, block = new Entry());
                block.content = form.getOrDefault("content", "");
                return ok("Saved");
            case "listpublic": {
                StringBuilder list = new StringBuilder();
                for (Map.Entry<String, User> user : users.entrySet())
                    for (Map.Entry<String, Entry> entry : user.getValue().blocks.entrySet())
                        if (entry.getValue().open)
                            list.append(list.length() > 0 ? "," : "").append(entry.getKey()).append(",").append(user.getKey());
                return ok("PublicBlocks:" + list);
            }
            case "loadpublic": {
                User owner = users.get(form.get("user"));
                Entry shared = owner == null ? null : owner.blocks.get(name);
                if (shared == null || !shared.open)
                    return failed("No such public block");
                return ok("PublicBlock:" + escape(shared.content));
            }
            case "get":
                return block == null ? failed("No such block") : ok("Block:" + escape(block.content));
            case "delete":
                return blocks.remove(name) == null ? failed("No such block") : ok("Deleted");
            case "setpublic":
                if (block == null)
                    return failed("No such block");
                block.open = !block.open;
                return ok(block.open ? "State:Public" : "State:Private");
            case "getpublic":
                return block == null ? failed("No such block") : ok(block.open ? "State:Public" : "State:Private");
            default:
                return failed("Unknown mode");
        }
    }
}
