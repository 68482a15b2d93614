/* Stand-in for the PBX server (REST API and live-events websocket) for test runs: an HTTPS okhttp mockwebserver on this machine. */
package pbx;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the PBX server (REST API at api.service.example / api.example, live events at
 * events.example), for test runs only. It listens with HTTPS on port 443 of the address the JVM's
 * hosts file (-Djdk.net.hosts.file, surefire's argLine) gives api.service.example, with the key of
 * the trust store (-Djavax.net.ssl.trustStore) that the build makes with keytool. It holds the data
 * a test gives it (users, contacts, queues, calls by channel id, the valid refresh and access
 * tokens), changes it as the PBX would on each action, and keeps every request it was sent.
 * Websocket clients that authenticate with a valid token receive what push() sends.
 */
public final class PbxServer implements Closeable {

   public final JSONArray users = new JSONArray();
   public final JSONArray contacts = new JSONArray();
   public final JSONArray queues = new JSONArray();
   public final JSONObject calls = new JSONObject();
   public final Set<String> profiles = new HashSet<>();
   public final Set<String> validTokens = Collections.synchronizedSet(new HashSet<>());
   public String refreshToken = "";
   public String activeProfile = "";
   public final List<String> logs = Collections.synchronizedList(new ArrayList<>());
   /** Every REST request as "METHOD path body", in order. */
   public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
   /** Every text frame the websocket clients sent. */
   public final List<String> frames = Collections.synchronizedList(new ArrayList<>());
   public final Set<WebSocket> sockets = Collections.synchronizedSet(new HashSet<>());
   /** How many connections the clients opened. */
   public final AtomicInteger connections = new AtomicInteger();
   private final Set<WebSocket> authenticated = Collections.synchronizedSet(new HashSet<>());
   private final MockWebServer server;
   private int issued;

   private PbxServer(MockWebServer server) {
      this.server = server;
   }

   /** Starts the server; a port held by another run is waited for. */
   public static PbxServer start() throws Exception {
      KeyStore keyStore = KeyStore.getInstance("PKCS12");
      char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
      try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
         keyStore.load(in, password);
      }
      KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keys.init(keyStore, password);
      SSLContext tls = SSLContext.getInstance("TLS");
      tls.init(keys.getKeyManagers(), null, null);
      for (int attempt = 0; ; attempt++) {
         MockWebServer server = new MockWebServer();
         PbxServer pbx = new PbxServer(server);
         server.useHttps(tls.getSocketFactory(), false);
         server.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
         server.setDispatcher(pbx.new Handler());
         try {
            server.start(InetAddress.getByName("api.service.example"), 443);
            return pbx;
         } catch (BindException e) {
            if (attempt == 60) throw e;
            Thread.sleep(1000);
         }
      }
   }

   /** Sends a live event to every authenticated client, in the frame form the PBX uses. */
   public void push(String type, JSONObject payload) {
      sendRaw("a" + new JSONArray().put(new JSONArray().put(type).put(payload).toString()));
   }

   public void sendRaw(String frame) {
      synchronized (authenticated) {
         for (WebSocket socket : authenticated) socket.send(frame);
      }
   }

   public boolean hasAuthenticatedClient() {
      return !authenticated.isEmpty();
   }

   @Override
   public void close() throws IOException {
      synchronized (sockets) {
         for (WebSocket socket : sockets) socket.close(1001, null);
      }
      server.shutdown();
   }

   private final class Handler extends Dispatcher {
      @Override
      public MockResponse dispatch(RecordedRequest request) {
         if (request.getSequenceNumber() == 0) connections.incrementAndGet();
         if (request.getPath().endsWith("/websocket")) {
            return new MockResponse().withWebSocketUpgrade(new Events());
         }
         String body = request.getBody().readUtf8();
         requests.add(request.getMethod() + " " + request.getPath() + " " + body);
         try {
            synchronized (PbxServer.this) {
               return answer(request, body.isEmpty() ? new JSONObject() : new JSONObject(body));
            }
         } catch (Exception e) {
            return reply(400, e.toString());
         }
      }
   }

   private MockResponse answer(RecordedRequest request, JSONObject body) throws Exception {
      String method = request.getMethod();
      String[] path = request.getRequestUrl().encodedPath().substring(1).split("/");
      String route = method + " " + request.getRequestUrl().encodedPath();
      if (route.equals("POST /oauth2/refresh-token")) {
         if (!"refresh_token".equals(body.optString("grant_type")) || refreshToken.isEmpty()
               || !refreshToken.equals(body.optString("refresh_token"))) {
            return reply(401, "{\"error\":\"invalid_grant\"}");
         }
         String token = "token-" + (++issued);
         validTokens.add(token);
         return reply(200, new JSONObject().put("access_token", token).put("expires_in", 3600).toString());
      }
      String authorization = request.getHeader("Authorization");
      if (authorization == null || !validTokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
         return reply(401, "{\"error\":\"unauthorized\"}");
      }
      switch (route) {
         case "GET /user/calls":
            return reply(200, new JSONObject().put("calls", calls).toString());
         case "GET /user/contacts":
            String limit = request.getRequestUrl().queryParameter("limit");
            JSONArray page = new JSONArray();
            for (int i = 0; i < contacts.length() && (limit == null || i < Integer.parseInt(limit)); i++) {
               page.put(contacts.get(i));
            }
            return reply(200, new JSONObject().put("contacts", page).toString());
         case "GET /user/queues":
            return reply(200, queues.toString());
         case "GET /company/users":
            return reply(200, users.toString());
         case "POST /user/log":
            logs.add(body.getString("text"));
            return reply(200, "{}");
      }
      if (route.startsWith("POST /user/profile/") && path.length == 4) {
         if (!path[2].equals("0") && !profiles.contains(path[2])) return reply(404, "{\"error\":\"no such profile\"}");
         activeProfile = path[2] + "/" + path[3];
         return reply(200, "{}");
      }
      if (route.startsWith("POST /recording/live/") && path.length == 4 && path[3].equals("stop")) {
         for (Iterator<String> ids = calls.keys(); ids.hasNext(); ) {
            JSONObject call = calls.getJSONObject(ids.next());
            if (call.optBoolean("recording") && path[2].equals(call.optString("recording_id"))) {
               call.put("recording", false).remove("recording_id");
               return reply(200, "{}");
            }
         }
         return reply(404, "{\"error\":\"no such recording\"}");
      }
      if (!path[0].equals("channel") || path.length < 3) return reply(404, "{\"error\":\"no such path\"}");
      JSONObject call = calls.optJSONObject(path[1]);
      if (call == null) return reply(404, "{\"error\":\"no such channel\"}");
      String action = method + " " + String.join("/", java.util.Arrays.copyOfRange(path, 2, path.length));
      if (action.equals("POST hold") || action.equals("DELETE hold")) {
         call.put("on_hold", method.equals("POST"));
      } else if (action.equals("POST record")) {
         call.put("recording", true).put("recording_id", "rec-" + path[1]);
      } else if (action.equals("POST dtmf")) {
         call.put("dtmf", call.optString("dtmf") + body.getString("digit"));
      } else if (action.startsWith("POST waiton/") && path.length == 4) {
         call.put("waiting_on", path[3]);
      } else if (action.equals("POST transfer")) {
         call.put("transferred_to", body.getString("exten"));
      } else if (action.equals("POST atxfer")) {
         call.put("attended_transfer", true).put("transfer_name", body.getString("exten"));
      } else if (action.equals("DELETE atxfer") && call.optBoolean("attended_transfer")) {
         call.put("attended_transfer", false).remove("transfer_name");
      } else if (action.equals("POST atxfer/transfer") && call.optBoolean("attended_transfer")) {
         call.put("attended_transfer", false).put("transferred_to", call.remove("transfer_name"));
      } else {
         return reply(409, "{\"error\":\"not possible\"}");
      }
      return reply(200, "{}");
   }

   private static MockResponse reply(int code, String body) {
      return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body);
   }

   /** One websocket client: it must send ["authenticate",{"authorization":"Bearer <token>"}]. */
   private final class Events extends WebSocketListener {
      @Override
      public void onOpen(WebSocket webSocket, Response response) {
         sockets.add(webSocket);
      }

      @Override
      public void onMessage(WebSocket webSocket, String text) {
         frames.add(text);
         try {
            JSONArray message = new JSONArray(new JSONArray(text).getString(0));
            String authorization = message.getJSONObject(1).getString("authorization");
            if (message.getString(0).equals("authenticate")
                  && validTokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
               authenticated.add(webSocket);
            }
         } catch (Exception ignored) {
            // Anything else a client sends is kept in frames only.
         }
      }

      @Override
      public void onClosing(WebSocket webSocket, int code, String reason) {
         webSocket.close(code, null);
         gone(webSocket);
      }

      @Override
      public void onFailure(WebSocket webSocket, Throwable t, Response response) {
         gone(webSocket);
      }

      private void gone(WebSocket webSocket) {
         sockets.remove(webSocket);
         authenticated.remove(webSocket);
      }
   }
}
