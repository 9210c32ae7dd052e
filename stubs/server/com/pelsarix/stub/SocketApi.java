// Part of the stand-in for the app's backend (test class path only): the Socket.IO endpoint that
// socket/SocketManager talks to (netty-socketio, websocket transport, handshake query token/id/version).
// It answers "connectionResponse", relays the client events through the Store and pushes its events.
package com.pelsarix.stub;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;
import com.corundumstudio.socketio.listener.ConnectListener;
import com.corundumstudio.socketio.listener.DataListener;
import com.corundumstudio.socketio.listener.DisconnectListener;
import com.corundumstudio.socketio.protocol.JacksonJsonSupport;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static com.pelsarix.stub.Http.map;

class SocketApi implements Store.Pusher {

    private final Store store;
    private final Map<String, Set<SocketIOClient>> clients = new ConcurrentHashMap<>();
    private SocketIOServer server;

    SocketApi(Store store) {
        this.store = store;
    }

    void start(int port) {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.setTransports(Transport.WEBSOCKET);
        // The clients read keys such as "attachment" even when null, so nulls are written, not left out.
        config.setJsonSupport(new JacksonJsonSupport() {
            @Override
            protected void init(ObjectMapper mapper) {
                super.init(mapper);
                mapper.setSerializationInclusion(JsonInclude.Include.ALWAYS);
            }
        });
        server = new SocketIOServer(config);
        server.addConnectListener(new ConnectListener() {
            @Override
            public void onConnect(SocketIOClient client) {
                connected(client);
            }
        });
        server.addDisconnectListener(new DisconnectListener() {
            @Override
            public void onDisconnect(SocketIOClient client) {
                String userId = client.get("userId");
                Set<SocketIOClient> set = userId == null ? null : clients.get(userId);
                if (set != null && set.remove(client) && set.isEmpty()) store.disconnected(userId);
            }
        });
        on("message", new Event() {
            @Override
            Object run(String me, Map<String, Object> data) {
                return store.privateMessage(me, data);
            }
        });
        on("typing", new Event() {
            @Override
            Object run(String me, Map<String, Object> data) {
                store.typing(me, (String) data.get("userId"), Boolean.TRUE.equals(data.get("status")));
                return null;
            }
        });
        on("messageStatusChange", new Event() {
            @Override
            Object run(String me, Map<String, Object> data) {
                store.messageStatus(me, (String) data.get("status"), list(data.get("messageIds")));
                return map("success", true);
            }
        });
        on("messageStatusNotifsDelivered", new Event() {
            @Override
            Object run(String me, Map<String, Object> data) {
                store.statusNotesDelivered(me, list(data.get("notificationIds")));
                return map("success", true);
            }
        });
        on("sysMessageDelivered", new Event() {
            @Override
            Object run(String me, Map<String, Object> data) {
                store.systemDelivered(me, list(data.get("sysMessageIds")));
                return map("success", true);
            }
        });
        on("setOnline", new Event() {
            @Override
            Object run(String me, Map<String, Object> data) {
                store.setOnline(me, true);
                return null;
            }
        });
        on("setOffline", new Event() {
            @Override
            Object run(String me, Map<String, Object> data) {
                store.setOnline(me, false);
                return null;
            }
        });
        on("userStatusSubscribe", new Event() {
            @Override
            Object run(String me, Map<String, Object> data) {
                store.subscribe(me, (String) data.get("userId"), true);
                return null;
            }
        });
        on("userStatusUnsubscribe", new Event() {
            @Override
            Object run(String me, Map<String, Object> data) {
                store.subscribe(me, (String) data.get("userId"), false);
                return null;
            }
        });
        server.start();
    }

    void stop() {
        if (server != null) server.stop();
    }

    private void connected(SocketIOClient client) {
        String userId = store.userForToken(client.getHandshakeData().getSingleUrlParam("token"));
        if (userId == null) {
            client.sendEvent("connectionResponse", map("authorized", false, "message", "invalidToken"));
            return;
        }
        client.set("userId", userId);
        Set<SocketIOClient> set = clients.get(userId);
        if (set == null) {
            set = ConcurrentHashMap.newKeySet();
            Set<SocketIOClient> old = clients.putIfAbsent(userId, set);
            if (old != null) set = old;
        }
        set.add(client);
        client.sendEvent("connectionResponse", map("authorized", true, "message", "authorized"));
        for (Object[] event : store.replay(userId)) {
            client.sendEvent((String) event[0], event[1]);
        }
    }

    @Override
    public void push(String userId, String event, Map<String, Object> data) {
        Set<SocketIOClient> set = clients.get(userId);
        if (set == null) return;
        for (SocketIOClient c : set) {
            c.sendEvent(event, data);
        }
    }

    /** Closes the user's sockets from the server side, as a lost network does. */
    void drop(String userId) {
        Set<SocketIOClient> set = clients.get(userId);
        if (set == null) return;
        for (SocketIOClient c : set) {
            c.disconnect();
        }
    }

    /** A client event of an authorized socket; a non-null result is sent back as the ack. */
    private abstract static class Event {
        abstract Object run(String me, Map<String, Object> data);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private void on(String name, final Event event) {
        server.addEventListener(name, Map.class, new DataListener<Map>() {
            @Override
            public void onData(SocketIOClient client, Map data, AckRequest ack) {
                String me = client.get("userId");
                Object result = me == null ? map("success", false, "reason", "invalidToken")
                        : event.run(me, data == null ? map() : (Map<String, Object>) data);
                if (result != null && ack.isAckRequested()) ack.sendAckData(result);
            }
        });
    }

    private static List<?> list(Object value) {
        return value instanceof List ? (List<?>) value : new ArrayList<>();
    }
}
