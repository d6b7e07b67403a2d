package stub;

import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the stand-in server (StubServer), not the real service.
 * The chat socket (WebSocket, RFC 6455, text frames) on the config's socketUrl
 * (ws://api.example:8800/chat). A connection is authenticated by the passport session in its
 * cookie: it gets an access token (the path segment of the room, planner and news calls) and the
 * frame {"event": "init", "data": {"token", "account": the user's chat identity, or none for a
 * visitor}}. The token is valid while the connection lasts. Frames the app sends,
 * {"event", ...}, go to the handler registered for their event; ChatApi keeps the rooms.
 */
final class ChatSocket {

    /** A frame from the app on a connection. */
    interface FrameHandler {
        void handle(Connection connection, JsonObject frame) throws IOException;
    }

    /** Access token to the account it was handed to ("" for a visitor). */
    static final Map<String, String> tokens = new ConcurrentHashMap<>();
    static final Map<String, FrameHandler> handlers = new ConcurrentHashMap<>();

    static void start(int port) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> new Connection(socket).run()).start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "chat-socket");
        accept.setDaemon(true);
        accept.start();
    }

    static final class Connection {
        final Socket socket;
        String token;
        String account;
        private OutputStream out;

        Connection(Socket socket) {
            this.socket = socket;
        }

        void run() {
            try (Socket s = socket) {
                InputStream in = s.getInputStream();
                out = s.getOutputStream();
                if (!handshake(in)) {
                    return;
                }
                JsonObject user = LotApi.users.get(account);
                JsonObject data = new JsonObject();
                data.addProperty("token", token);
                data.add("account", user == null ? null : user.get("chat"));
                ChatApi.opened(this, data);
                send("init", null, data);
                DataInputStream frames = new DataInputStream(in);
                while (true) {
                    int head = frames.readUnsignedByte();
                    int second = frames.readUnsignedByte();
                    long length = second & 0x7F;
                    if (length == 126) {
                        length = frames.readUnsignedShort();
                    } else if (length == 127) {
                        length = frames.readLong();
                    }
                    byte[] mask = new byte[4];
                    if ((second & 0x80) != 0) {
                        frames.readFully(mask);
                    }
                    byte[] payload = new byte[(int) length];
                    frames.readFully(payload);
                    for (int i = 0; i < payload.length; i++) {
                        payload[i] ^= mask[i % 4];
                    }
                    int opcode = head & 0x0F;
                    if (opcode == 8) {
                        write(0x88, payload);
                        return;
                    } else if (opcode == 9) {
                        write(0x8A, payload);
                    } else if (opcode == 1) {
                        JsonObject frame = StubServer.GSON.fromJson(new String(payload, StandardCharsets.UTF_8), JsonObject.class);
                        FrameHandler handler = handlers.get(frame.get("event").getAsString());
                                if (handler != null) {
                            handler.handle(this, frame);
                        }
                    }
                }
            } catch (IOException | RuntimeException e) {
                // the app went away
            } finally {
                ChatApi.closed(this);
                if (token != null) {
                    tokens.remove(token);
                }
            }
        }

        /** Reads the upgrade request, answers 101 and hands out the token. */
        private boolean handshake(InputStream in) throws IOException {
            LineInput request = new LineInput(in);
            BufferedReader reader = new BufferedReader(new InputStreamReader(request, StandardCharsets.ISO_8859_1));
            String key = null;
            String cookie = null;
            String first = reader.readLine();
            for (String line = reader.readLine(); line != null && !line.isEmpty(); line = reader.readLine()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    String name = line.substring(0, colon).trim().toLowerCase();
                    if (name.equals("sec-websocket-key")) {
                        key = line.substring(colon + 1).trim();
                    } else if (name.equals("cookie")) {
                        cookie = line.substring(colon + 1).trim();
                    }
                }
            }
            // the reader stops at the blank line's \r: its \n is read here, before the frames
            while (request.read(new byte[1], 0, 1) > 0) {
            }
            if (key == null) {
                return false;
            }
            account = "";
            if (cookie != null) {
                for (String part : cookie.split(";\\s*")) {
                    if (part.startsWith("sessionId=")) {
                        account = LotApi.sessions.getOrDefault(part.substring(10), "");
                    }
                }
            }
            token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, account);
            System.out.println("WS " + first + (account.isEmpty() ? " (visitor)" : " (" + account + ")"));
            String accept;
            try {
                accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                        .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1)));
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                    + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            return true;
        }

        /** Sends the frame {"event", "roomId", "data"}. */
        synchronized void send(String event, String roomId, Object data) throws IOException {
            JsonObject frame = new JsonObject();
            frame.addProperty("event", event);
            frame.addProperty("roomId", roomId);
            frame.add("data", StubServer.GSON.toJsonTree(data));
            write(0x81, StubServer.GSON.toJson(frame).getBytes(StandardCharsets.UTF_8));
        }

        private synchronized void write(int head, byte[] payload) throws IOException {
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            frame.write(head);
            if (payload.length < 126) {
                frame.write(payload.length);
            } else if (payload.length < 65536) {
                frame.write(126);
                frame.write(payload.length >> 8);
                frame.write(payload.length & 0xFF);
            } else {
                frame.write(127);
                for (int i = 7; i >= 0; i--) {
                    frame.write((int) ((long) payload.length >> (8 * i)) & 0xFF);
                }
            }
            frame.write(payload);
            out.write(frame.toByteArray());
            out.flush();
        }
    }

    /** Hands the reader one byte at a time, so that nothing past the upgrade request is read ahead. */
    private static final class LineInput extends InputStream {
        private final InputStream in;
        private int last;
        private boolean ended;

        LineInput(InputStream in) {
            this.in = in;
        }

        @Override
        public int read() throws IOException {
            return ended ? -1 : in.read();
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (ended || len == 0) {
                return ended ? -1 : 0;
            }
            int c = in.read();
            if (c < 0) {
                return -1;
            }
            b[off] = (byte) c;
            // the request ends with an empty line: \r\n\r\n
            last = (last << 8 | c) & 0xFFFFFFFF;
            if (last == 0x0D0A0D0A) {
                ended = true;
            }
            return 1;
        }
    }
}
