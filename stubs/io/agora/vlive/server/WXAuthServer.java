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
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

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
    // synchronized HashMaps: a call without its parameter looks up null and finds nothing
    private final Map<String, Account> mByCode = Collections.synchronizedMap(new HashMap<String, Account>());
    private final Map<String, Account> mByToken = Collections.synchronizedMap(new HashMap<String, Account>());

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
        // WeChat accepts a code only once; this stub keeps it, so each exchange of the same code
        // issues another token for the same account.
        mByCode.put(code, account);
    }

    private void handleSns(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = AppServer.parseForm(query == null ? "" : query);
        boolean tokenCall = path.equals("/sns/oauth2/access_token");
        // Only code and access_token are read: the appid, secret and grant_type WeChat needs on
        // the token call, and the openid it needs on the userinfo call, are ignored.
        Account account = tokenCall ? mByCode.get(params.get("code"))
                : path.equals("/sns/userinfo") ? mByToken.get(params.get("access_token")) : null;

        Map<String, Object> reply = new LinkedHashMap<>();
        if (account == null) {
            reply.put("errcode", tokenCall ? 40029 : 40001);
            reply.put("errmsg", tokenCall ? "invalid code" : "invalid credential, access_token is invalid or not latest");
        } else if (tokenCall) {
            String token = UUID.randomUUID().toString();
            mByToken.put(token, account);
            reply.put("access_token", token);
            // Unlike WeChat, a token issued here never expires, and its refresh_token is honored
            // by no call.
            reply.put("expires_in", 7200);
            reply.put("refresh_token", UUID.randomUUID().toString());
            reply.put("openid", account.openid);
            reply.put("scope", "snsapi_userinfo");
        } else {
            reply.put("openid", account.openid);
            reply.put("nickname", account.nickname);
            reply.put("headimgurl", account.headimgurl);
        }
        AppServer.send(exchange, 200, mGson.toJson(reply));
    }
}
