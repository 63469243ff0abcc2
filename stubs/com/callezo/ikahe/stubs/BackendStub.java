// Stand-in for the maker's HTTP back end (used by tests and the start): a small in-memory server
// answering the app's /yh/data/data!ACTION.action calls and /yh/file/{head,post}/NAME images.
package com.callezo.ikahe.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackendStub {
    private static final String OK = "{\"return\":\"success\"}", ERR = "{\"return\":\"error\"}";
    private static final String[] MEMBER_FIELDS = {"username", "name", "password", "email", "phone", "address", "sheng", "city", "head", "status"};

    private final HttpServer server;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private final JSONObject seed;
    private final Map<String, JSONObject> members = new LinkedHashMap<>();
    private final List<JSONObject> orders = new ArrayList<>();
    private final Map<String, String> codes = new HashMap<>(), lastCodes = new HashMap<>(), lastQueries = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int memberSeq, orderSeq;

    private BackendStub(int port) throws IOException {
        try (InputStream in = BackendStub.class.getResourceAsStream("backend-seed.json")) {
            if (in == null) throw new IOException("backend-seed.json not on the class path");
            seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    public static BackendStub start(int port) {
        try {
            return new BackendStub(port);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public int port() { return server.getAddress().getPort(); }

    public String url() { return "http://127.0.0.1:" + port(); }

    public synchronized String resetCode(String loginname) { return lastCodes.get(loginname); }

    /** The URL query of the latest call of this action, null when it had none. */
    public synchronized String query(String action) { return lastQueries.get(action); }

    public synchronized JSONObject member(String loginname) {
        JSONObject m = members.get(loginname);
        return m == null ? null : copy(m);
    }

    public synchronized List<JSONObject> orders() {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : orders) out.add(copy(o));
        return out;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/yh/file/head/") || path.startsWith("/yh/file/post/")) {
                file(ex, path.substring(9));
                return;
            }
            if (!path.startsWith("/yh/data/data!") || !path.endsWith(".action")) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            Map<String, String> p = new HashMap<>();
            parse(ex.getRequestURI().getRawQuery(), p);
            parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
            String action = path.substring(14, path.length() - 7), body;
            synchronized (this) {
                lastQueries.put(action, ex.getRequestURI().getRawQuery());
                body = act(action, p);
            }
            if (body == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            send(ex, "application/json;charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private String act(String action, Map<String, String> p) throws JSONException {
        switch (action) {
            case "login": {
                JSONObject m = members.get(p.get("loginname"));
                if (m == null || !m.getString("password").equals(p.get("password"))) return ERR;
                return new JSONObject().put("member", m).toString();
            }
            case "register": {
                String name = p.get("loginname"), pwd = p.get("member.password");
                if (blank(name) || blank(pwd) || members.containsKey(name)) return ERR;
                JSONObject m = new JSONObject().put("id", ++memberSeq).put("loginname", name);
                for (String f : MEMBER_FIELDS) m.put(f, nz(p.get(f.equals("status") ? "status" : "member." + f)));
                if (m.getString("head").isEmpty()) m.put("head", "default.png");
                members.put(name, m);
                return OK;
            }
            case "updateMmeber": {
                JSONObject m = members.get(p.get("member.loginname"));
                if (m == null) return ERR;
                for (String f : new String[]{"username", "name", "email", "sheng", "city", "address"})
                    if (p.containsKey("member." + f)) m.put(f, p.get("member." + f));
                return OK;
            }
            case "updatePassword": {
                JSONObject m = members.get(p.get("member.loginname"));
                if (m == null || blank(p.get("password"))) return "{\"return\":\"参数错误\"}";
                if (!m.getString("password").equals(p.get("member.password"))) return "{\"return\":\"原密码错误\"}";
                m.put("password", p.get("password"));
                return OK;
            }
            case "sendPassWordCode": {
                String name = p.get("loginname");
                if (name == null || !members.containsKey(name)) return "{\"return\", \"without the loginname\"}";
                String code = String.format("%06d", random.nextInt(1_000_000));
                codes.put(name, code);
                lastCodes.put(name, code);
                return "{\"return\", \"success\"}";
            }
            case "forgetPasswordToNew": {
                String name = p.get("loginname"), code = p.get("keyword"), pwd = p.get("password");
                if (blank(name) || blank(code) || blank(pwd) || !members.containsKey(name)) return "{\"return\", \"parameter error\"}";
                if (!code.equals(codes.get(name))) return "{\"return\", \"code error or out of date\"}";
                codes.remove(name);
                members.get(name).put("password", pwd);
                return "{\"return\", \"success\"}";
            }
            case "Repairlogin": {
                JSONObject r = seed.getJSONObject("repairman");
                if (!r.getString("loginname").equals(p.get("loginname")) || !r.getString("password").equals(p.get("password"))) return ERR;
                return new JSONObject().put("member", new JSONObject().put("id", r.getInt("id"))
                        .put("loginname", r.getString("loginname")).put("name", r.getString("name"))).toString();
            }
            case "manualList":
                return new JSONObject().put("manualList", seed.getJSONArray("manuals")).toString();
            case "createPgd":
                return createPgd(p);
            case "queryWxd": {
                JSONArray list = new JSONArray();
                Integer who = toInt(p.get("useid"));
                String key = "1".equals(p.get("type")) ? "wxyId" : "2".equals(p.get("type")) ? "userId" : null;
                String[] keys = {"id", "mode", "zt", "wxzt", "userId", "wxyId", "shzt", "zjtb", "username", "miaos", "pgdh", "wxynaame", "creatDate"};
                for (JSONObject o : orders) {
                    if (key == null || who == null || o.getInt(key) != who) continue;
                    JSONObject row = new JSONObject();
                    for (String k : keys) row.put(k, o.get(k));
                    list.put(row);
                }
                return new JSONObject().put("pgdlist", list).toString();
            }
            case "pjList":
                return new JSONObject().put("pjlist", seed.getJSONArray("accessories")).toString();
            case "pgdpjList": {
                JSONArray list = new JSONArray();
                JSONObject o = order(p.get("id"));
                if (o != null) {
                    JSONArray rows = o.getJSONArray("accessories");
                    for (int i = 0; i < rows.length(); i++)
                        if (rows.getJSONObject(i).has("pj_Id")) list.put(new JSONObject().put("pj_Id", rows.getJSONObject(i).getInt("pj_Id")));
                }
                return new JSONObject().put("pjlist", list).toString();
            }
            case "wxqr": {
                JSONObject o = order(p.get("id"));
                if (o == null || p.get("json") == null) return ERR;
                JSONArray in, rows = new JSONArray();
                try {
                    in = new JSONArray(p.get("json"));
                    for (int i = 0; i < in.length(); i++) in.getJSONObject(i);
                } catch (JSONException e) {
                    return ERR;
                }
                for (int i = 0; i < in.length(); i++) {
                    JSONObject r = copy(in.getJSONObject(i));
                    String code = "1".equals(r.optString("pjId")) ? r.optString("adverseEncoded") : r.optString("repairEncoded");
                    JSONArray pjs = seed.getJSONArray("accessories");
                    for (int j = 0; j < pjs.length(); j++)
                        if (pjs.getJSONObject(j).getString("pjdh").equals(code)) r.put("pj_Id", pjs.getJSONObject(j).getInt("id"));
                    rows.put(r);
                }
                o.put("accessories", rows).put("wxzt", "1").put("zt", 2);
                return OK;
            }
            case "postList":
                return new JSONObject().put("postlist", seed.getJSONArray("posts")).toString();
            default:
                return null;
        }
    }

    private String createPgd(Map<String, String> p) throws JSONException {
        Integer user = toInt(p.get("useid"));
        String ids = p.get("manualid");
        if (user == null || blank(p.get("zjtm")) || blank(ids)) return ERR;
        StringBuilder mode = new StringBuilder();
        JSONArray manuals = seed.getJSONArray("manuals");
        for (String id : ids.split(","))
            for (int i = 0; i < manuals.length(); i++)
                if (String.valueOf(manuals.getJSONObject(i).getInt("id")).equals(id.trim()))
                    mode.append(mode.length() > 0 ? "，" : "").append(manuals.getJSONObject(i).getString("faultDescription"));
        if (mode.length() == 0) return ERR;
        JSONObject r = seed.getJSONObject("repairman");
        orders.add(new JSONObject().put("id", ++orderSeq).put("userId", user).put("username", nz(p.get("username")))
                .put("miaos", nz(p.get("miaos"))).put("zjtb", p.get("zjtm")).put("manual", ids)
                .put("mode", mode.toString()).put("wxyId", r.getInt("id")).put("wxynaame", r.getString("name"))
                .put("pgdh", r.getString("phone")).put("zt", 1).put("shzt", 0).put("wxzt", "0")
                .put("creatDate", LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")))
                .put("accessories", new JSONArray()));
        return OK;
    }

    private void file(HttpExchange ex, String rel) throws IOException {
        String name = rel.substring(5);
        InputStream in = name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")
                ? null : BackendStub.class.getResourceAsStream(rel);
        if (in == null) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        try (in) {
            send(ex, "image/png", in.readAllBytes());
        }
    }

    private static void send(HttpExchange ex, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private JSONObject order(String id) throws JSONException {
        Integer n = toInt(id);
        for (JSONObject o : orders) if (n != null && o.getInt("id") == n) return o;
        return null;
    }

    private static void parse(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            into.putIfAbsent(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Integer toInt(String s) {
        try {
            return s == null ? null : Integer.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean blank(String s) { return s == null || s.isEmpty(); }

    private static String nz(String s) { return s == null ? "" : s; }
}
