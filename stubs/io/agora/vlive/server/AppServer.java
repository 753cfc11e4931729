/*
 * Replacement of the app's own HTTP server, which cannot be had: a small working server on the JDK
 * HttpServer, bound to 127.0.0.1, with the rooms in memory. It answers what AppUtil and UploadUtil
 * send: GET /room/getall, POST /room/create, /room/join, /room/leave and the multipart
 * POST /feedback/uploadFeedback. The room JSON uses the names of io.agora.vlive.data.LiveRoom.
 */
package io.agora.vlive.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class AppServer {

    /** A room as the app reads it (io.agora.vlive.data.LiveRoom); pwd and members stay here. */
    static class Room {
        String name;
        long creator;
        String creatorNick;
        long createTime;
        boolean hasPwd;
        int count;

        transient String pwd;
        transient Set<Long> members = new LinkedHashSet<>();
    }

    private final HttpServer mServer;
    private final Gson mGson = new Gson();
    private final Map<String, Room> mRooms = new LinkedHashMap<>();

    /** HTTP status the room endpoints answer with; tests may set another. */
    public volatile int roomStatus = 200;

    /** HTTP status the upload endpoint answers with; tests may set another. */
    public volatile int uploadStatus = 200;

    /** Bytes of each file received by the upload endpoint, in order. */
    public final List<byte[]> uploads = Collections.synchronizedList(new ArrayList<byte[]>());

    public AppServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/room/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleRoom(exchange);
            }
        });
        mServer.createContext("/feedback/uploadFeedback", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleUpload(exchange);
            }
        });
    }

    public void start() {
        mServer.start();
    }

    private void handleRoom(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, Object> answer;

        if (path.equals("/room/getall")) {
            answer = getAll();
        } else {
            Map<String, String> form = parseForm(new String(readBody(exchange), StandardCharsets.UTF_8));
            long uid = Long.parseLong(form.get("uid"));
            String name = form.get("name");

            if (path.equals("/room/create")) {
                answer = create(uid, form.get("nick"), name, form.get("pwd"));
            } else if (path.equals("/room/join")) {
                answer = join(uid, name, form.get("pwd"));
            } else if (path.equals("/room/leave")) {
                answer = leave(uid, name);
            } else {
                send(exchange, 404, "{}");
                return;
            }
        }

        // Every room answer, a refusal too, is 200 unless a test sets another: the app's client
        // retries other hosts otherwise.
        send(exchange, roomStatus, mGson.toJson(answer));
    }

    private synchronized Map<String, Object> getAll() {
        Map<String, Object> answer = new HashMap<>();
        answer.put("rooms", new ArrayList<>(mRooms.values()));
        return answer;
    }

    private synchronized Map<String, Object> create(long uid, String nick, String name, String pwd) {
        if (mRooms.containsKey(name)) {
            return refusal("room name in use");
        }

        Room room = new Room();
        room.name = name;
        room.creator = uid;
        room.creatorNick = nick;
        room.createTime = System.currentTimeMillis();
        room.pwd = pwd;
        room.hasPwd = pwd != null && !pwd.isEmpty();
        room.members.add(uid);
        room.count = room.members.size();
        mRooms.put(name, room);

        return success(room);
    }

    private synchronized Map<String, Object> join(long uid, String name, String pwd) {
        Room room = mRooms.get(name);
        if (room == null) {
            return refusal("room not exist");
        }

        if (room.hasPwd && !room.pwd.equals(pwd)) {
            return refusal("wrong password");
        }

        room.members.add(uid);
        room.count = room.members.size();

        return success(room);
    }

    private synchronized Map<String, Object> leave(long uid, String name) {
        Room room = mRooms.get(name);
        if (room != null) {
            if (room.creator == uid) {
                mRooms.remove(name);
            } else {
                room.members.remove(uid);
                room.count = room.members.size();
            }
        }

        Map<String, Object> answer = new HashMap<>();
        answer.put("success", true);
        return answer;
    }

    private static Map<String, Object> success(Room room) {
        Map<String, Object> answer = new HashMap<>();
        answer.put("success", true);
        answer.put("room", room);
        return answer;
    }

    private static Map<String, Object> refusal(String reason) {
        Map<String, Object> answer = new HashMap<>();
        answer.put("success", false);
        answer.put("reason", reason);
        return answer;
    }

    /**
     * Stores the bytes of the part that carries a filename and answers uploadStatus.
     */
    private void handleUpload(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");

        // ISO-8859-1 maps each byte to one char, so indexes found in the text are byte offsets. A
        // delimiter is CRLF, "--" and the boundary: the CRLF before it belongs to the delimiter.
        String body = "\r\n" + new String(readBody(exchange), StandardCharsets.ISO_8859_1);

        for (String part : body.split(Pattern.quote("\r\n" + boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0 || !part.substring(0, headerEnd).contains("filename=")) {
                continue;
            }

            uploads.add(part.substring(headerEnd + 4).getBytes(StandardCharsets.ISO_8859_1));
        }

        int status = uploadStatus;
        send(exchange, status, status == 200 ? "{\"success\":true}" : "{\"success\":false}");
    }

    static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) {
                continue;
            }
            form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                    URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        byte[] data = in.readAllBytes();
        in.close();
        return data;
    }

    static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        AppServer server = new AppServer(port);
        server.start();
        System.out.println("AppServer listening on 127.0.0.1:" + port);
    }
}
