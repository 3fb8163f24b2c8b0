package com.zalvolio.gongpaipai.activity.group;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import stubserver.StubServer;

/**
 * Group members acting from their own phones: calls to the stub server as the app makes them
 * (register, create a group, invite, chat), for tests that need a second member.
 */
final class ChatMembers {

    private static final String API = "http://app.example/client/";

    private ChatMembers() {
    }

    /** Registers with an SMS code and returns the logged-in user (with token). */
    static JsonObject register(StubServer server, String phone, String nickname) throws IOException {
        call("code/msgCode", null, "phone=" + phone + "&type=0");
        return call("login/msgCodeLogin2", null, "phone=" + phone + "&msgCode=" + server.smsCode(phone) + "&nickname="
                + enc(nickname) + "&password=abc12345&industry=" + enc("其他") + "&job=" + enc("其他")).getAsJsonObject();
    }

    /** Creates a group and invites the other members into it; returns the group. */
    static JsonObject group(JsonObject creator, String name, JsonObject... members) throws IOException {
        JsonObject g = json("team/insert", creator, "{\"teamName\":\"" + name + "\"}").getAsJsonObject();
        for (JsonObject m : members) {
            json("apply/insert", creator, "{\"uid\":" + m.get("id") + ",\"type\":1,\"target\":\"" + g.get("id") + "\"}");
        }
        return g;
    }

    static String chatId(JsonObject group) {
        return group.getAsJsonObject("teamFunction").get("chatId").getAsString();
    }

    static JsonObject say(JsonObject user, JsonObject group, String text) throws IOException {
        return call("chat/insertTxt", user, "chatId=" + chatId(group) + "&teamId=" + group.get("id") + "&content=" + enc(text)).getAsJsonObject();
    }

    /** Sends one file as a chat message of the given type (image, video, voice). */
    static JsonObject send(JsonObject user, JsonObject group, String type, String fileName) throws IOException {
        String b = "----chatmembers";
        StringBuilder head = new StringBuilder();
        String[][] fields = {{"chatId", chatId(group)}, {"teamId", group.get("id").getAsString()}, {"type", type}, {"voiceLength", "3"}};
        for (String[] f : fields) {
            head.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"").append(f[0]).append("\"\r\n\r\n")
                    .append(f[1]).append("\r\n");
        }
        head.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"").append(fileName)
                .append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(head.toString().getBytes(StandardCharsets.UTF_8));
        body.write(new byte[]{1, 2, 3});
        body.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return post("chat/insertFile", user, "multipart/form-data; boundary=" + b, body.toByteArray()).getAsJsonObject();
    }

    static JsonElement call(String path, JsonObject user, String form) throws IOException {
        return post(path, user, "application/x-www-form-urlencoded", form.getBytes(StandardCharsets.UTF_8));
    }

    static JsonElement json(String path, JsonObject user, String json) throws IOException {
        return post(path, user, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static JsonElement post(String path, JsonObject user, String type, byte[] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(API + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", type);
        if (user != null) c.setRequestProperty("token", user.get("token").getAsString());
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) text.write(buf, 0, n);
        }
        JsonObject env = JsonParser.parseString(text.toString("UTF-8")).getAsJsonObject();
        if (!env.get("success").getAsBoolean()) throw new IOException(path + ": " + env.get("msg"));
        return env.get("data");
    }

    private static String enc(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8");
    }
}
