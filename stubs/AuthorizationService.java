// Stands in for the authorization service that CHECKAUTHORIZATION asks over HTTP(S) for a user's
// attributes and for the user's membership in a group of a project. The real service can't be
// had here; this small server answers from a table file instead, on 127.0.0.1 only.
//
// Run: java stubs/AuthorizationService.java <port> <table-file>    (port 0 picks a free one)
// It prints "listening on <port>" when ready and runs until it is stopped.
//
// Table file, one entry a line ('#' starts a comment line):
//   attributes|<DN>|<the user's attributes as a JSON object>
//   member|<DN>|<project>|<group>
// Answers:
//   GET /attributes?dn=DN                    200 with the JSON of the DN; 404 for an unknown DN
//   GET /membership?dn=DN&project=P&group=G  200 with {"member":true} only for a member line,
//                                            else {"member":false}
// Point the program at it with the system property authorization.service.url (for example in
// the PROPSFILE of SSLCONFIGURE) or the environment variable AUTHORIZATION_SERVICE_URL, set to
// http://127.0.0.1:<port>.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** The stand-in authorization service. */
public class AuthorizationService {
  private final Map<String,String> attributes = new HashMap<>();
  private final Set<String> members = new HashSet<>();

  /**
   * @param args the port and the table file
   * @throws IOException when the table can't be read or the port can't be had
   */
  public static void main(String[] args) throws IOException {
    AuthorizationService service = new AuthorizationService();
    for (String line : Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8)) {
      String[] f = line.split("\\|", -1);
      if (line.startsWith("#") || f.length < 3) continue;
      if (f[0].equals("attributes")) service.attributes.put(f[1], f[2]);
      if (f[0].equals("member") && f.length == 4) {
        service.members.add(f[1] + "|" + f[2] + "|" + f[3]);
      }
    }
    HttpServer server = HttpServer.create(
        new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
    server.createContext("/", service::answer);
    server.start();
    System.out.println("listening on " + server.getAddress().getPort());
    System.out.flush();
  }

  private void answer(HttpExchange ex) throws IOException {
    Map<String,String> q = query(ex.getRequestURI().getRawQuery());
    String path = ex.getRequestURI().getPath();
    int status = 404;
    String body = "{\"error\":\"unknown\"}";
    if (path.equals("/attributes") && attributes.containsKey(q.get("dn"))) {
      status = 200;
      body = attributes.get(q.get("dn"));
    } else if (path.equals("/membership")) {
      status = 200;
      String member = q.get("dn") + "|" + q.get("project") + "|" + q.get("group");
      body = "{\"member\":" + members.contains(member) + "}";
    }
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json");
    ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }

  private static Map<String,String> query(String raw) {
    Map<String,String> q = new HashMap<>();
    if (raw == null) return q;
    for (String pair : raw.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    return q;
  }
}
