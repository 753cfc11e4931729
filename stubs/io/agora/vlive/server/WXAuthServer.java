/*
 * Stand-in for the WeChat sign-in web API (api.weixin.qq.com), which cannot be had: a plain server
 * on the JDK HttpsServer, bound to 127.0.0.1, with the key of stubs/api.weixin.qq.com.p12. It
 * answers the two calls WorkerThread makes:
 * - GET /sns/oauth2/access_token?code=...: for a known code, a ticket with the names of
 *   io.agora.vlive.model.WXAuthTicket, whose token is issued then and kept;
 * - GET /sns/userinfo?access_token=...: the profile (the names of io.agora.vlive.model.WXUserInfo,
 *   plus openid) of the account behind that token.
 * Anything else gets the service's error form. Its accounts are the ones its caller adds.
 */
package io.agora.vlive.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WXAuthServer {

    private static class Account {
        final String openid = UUID.randomUUID().toString();
        String nickname;
        String headimgurl;
    }

    private final HttpsServer mServer;
    private final Gson mGson = new Gson();
    private final Map<String, Account> mByCode = new ConcurrentHashMap<>();
    private final Map<String, Account> mByToken = new ConcurrentHashMap<>();

    public WXAuthServer(int port, String keyStore, String password) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password.toCharArray());
        // the default provider: under Robolectric that is the one the app's client speaks with
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mServer.createContext("/sns/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleSns(exchange);
            }
        });
    }

    public void start() {
        mServer.start();
    }

    /** An account whose sign-in the WeChat app answers with code; headimgurl may be empty. */
    public void addAccount(String code, String nickname, String headimgurl) {
        Account account = new Account();
        account.nickname = nickname;
        account.headimgurl = headimgurl;
        mByCode.put(code, account);
    }

    private void handleSns(HttpExchange exchange) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getQuery();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }

        Map<String, Object> reply = new LinkedHashMap<>();
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/sns/oauth2/access_token") && mByCode.containsKey(String.valueOf(query.get("code")))) {
            Account account = mByCode.get(query.get("code"));
            String token = UUID.randomUUID().toString();
            mByToken.put(token, account);
            reply.put("access_token", token);
            reply.put("expires_in", 7200);
            reply.put("refresh_token", UUID.randomUUID().toString());
            reply.put("openid", account.openid);
            reply.put("scope", "snsapi_userinfo");
        } else if (path.equals("/sns/userinfo") && mByToken.containsKey(String.valueOf(query.get("access_token")))) {
            Account account = mByToken.get(query.get("access_token"));
            reply.put("openid", account.openid);
            reply.put("nickname", account.nickname);
            reply.put("headimgurl", account.headimgurl);
        } else if (path.equals("/sns/oauth2/access_token")) {
            reply.put("errcode", 40029);
            reply.put("errmsg", "invalid code");
        } else {
            reply.put("errcode", 40001);
            reply.put("errmsg", "invalid credential, access_token is invalid or not latest");
        }

        byte[] body = mGson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
