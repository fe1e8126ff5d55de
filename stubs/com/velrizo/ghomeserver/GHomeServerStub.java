// Stand-in for the GHome server (a game's server and sign-in service), not rebuilt: a plain HTTP
// server on localhost. It links a channel account (channel key + uid, with a session) to a GHome
// user id at login, creates order ids, unlinks channel accounts it linked, and serves the
// agreement pages. Start: GHomeServerStub.start(port).
package com.velrizo.ghomeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class GHomeServerStub {
    public static final String LOGIN_PATH = "/v1/gchannel/third/account/xiaomi/user";
    public static final String ORDER_PATH = "/v1/gchannel/third/pay/xiaomi/order";
    public static final String UNLINK_PATH = "/v1/gchannel/account/unlink";
    public static final String PAGES_PATH = "/agreement/";

    private final HttpServer m_server;
    /** channel key + "|" + channel uid -> GHome user id */
    private final Map<String, String> m_links = new HashMap<String, String>();
    private int m_nextUser = 10001;
    private int m_nextOrder = 1;
    private String m_lastOrderId;

    private GHomeServerStub(int port) throws IOException {
        m_server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        m_server.createContext("/", this::handle);
        m_server.start();
    }

    public static GHomeServerStub start(int port) throws IOException {
        return new GHomeServerStub(port);
    }

    public void stop() {
        m_server.stop(0);
    }

    public synchronized String getLastOrderId() {
        return m_lastOrderId;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.startsWith(PAGES_PATH)) {
                String page = page(path.substring(PAGES_PATH.length()));
                send(ex, page == null ? 404 : 200, "text/html; charset=utf-8", page == null ? "not found" : page);
                return;
            }
            if (!"POST".equals(ex.getRequestMethod())) {
                send(ex, 405, "text/plain", "POST only");
                return;
            }
            Map<String, String> form = readForm(ex.getRequestBody());
            String answer;
            if (LOGIN_PATH.equals(path)) {
                answer = login(form);
            } else if (ORDER_PATH.equals(path)) {
                answer = order(form);
            } else if (UNLINK_PATH.equals(path)) {
                answer = unlink(form);
            } else {
                send(ex, 404, "text/plain", "not found");
                return;
            }
            send(ex, 200, "application/json; charset=utf-8", answer);
        } finally {
            ex.close();
        }
    }

    private synchronized String login(Map<String, String> form) {
        String key = form.get("channel_key");
        String uid = form.get("uid");
        if (empty(key) || empty(uid) || empty(form.get("session"))) {
            return json(1, "参数错误", null, null);
        }
        String link = key + "|" + uid;
        String userId = m_links.get(link);
        if (userId == null) {
            userId = String.valueOf(m_nextUser++);
            m_links.put(link, userId);
        }
        return json(0, "ok", "userid", userId);
    }

    private synchronized String order(Map<String, String> form) {
        if (empty(form.get("channel_key")) || empty(form.get("waresid"))) {
            return json(1, "参数错误", null, null);
        }
        m_lastOrderId = "GO" + System.currentTimeMillis() + "_" + (m_nextOrder++);
        return json(0, "ok", "orderid", m_lastOrderId);
    }

    private synchronized String unlink(Map<String, String> form) {
        String prefix = form.get("channel_key") + "|";
        for (Iterator<Map.Entry<String, String>> it = m_links.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, String> e = it.next();
            if (e.getKey().startsWith(prefix) && e.getValue().equals(form.get("userid"))) {
                it.remove();
                return json(0, "解除关联成功", null, null);
            }
        }
        return json(1, "未找到关联的渠道账号", null, null);
    }

    private static String page(String name) {
        if ("user.html".equals(name)) {
            return "<html><body><h3>用户协议</h3><p>GHome 用户协议</p></body></html>";
        }
        if ("privacy.html".equals(name)) {
            return "<html><body><h3>隐私政策</h3><p>GHome 隐私政策</p></body></html>";
        }
        return null;
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static String json(int code, String msg, String dataKey, String dataValue) {
        String data = dataKey == null ? "{}" : "{\"" + dataKey + "\":\"" + dataValue + "\"}";
        return "{\"code\":" + code + ",\"msg\":\"" + msg + "\",\"data\":" + data + "}";
    }

    private static Map<String, String> readForm(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) {
            buf.write(b, 0, n);
        }
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : buf.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
