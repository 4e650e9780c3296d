/*
 * Checks SSLCONFIGURE, which sets JVM-wide TLS key, trust and host-name settings from a PKCS#12
 * key with a password or password file, or from a properties file. It stores the key's
 * distinguished name as a result. The test makes a self-signed key with keytool, serves HTTPS with
 * it on the loopback address, and fetches from that server after each configuration to see what is
 * trusted. Because the command changes global state, the test saves the system properties, default
 * SSL context, socket factory and host-name verifier first, and restores them in finally.
 */
package nxm.sys.intr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import nxm.sys.lib.ShellRun;

/** SSLCONFIGURE: sets up the TLS identity of the JVM from a PKCS#12 key made here by keytool. */
class SslconfigureTest {
  /**
   * The subject of the generated key; each successful configuration stores this value under its
   * LABEL.
   */
  static final String DN = "CN=Test User,O=Org";

  @TempDir
  Path dir;

  /** Makes a PKCS#12 key of {@link #DN} with keytool. */
  static Path makeKey(Path dir, String password) throws Exception {
    Path key = dir.resolve("me.p12");
    // The running JDK's keytool makes a 2048-bit RSA key pair with a self-signed certificate valid
    // for 2 days. inheritIO shows keytool's output in the test log, and the key and the store
    // share one password.
    Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
        "-genkeypair", "-alias", "me", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
        "-dname", DN, "-storetype", "PKCS12", "-keystore", key.toString(),
        "-storepass", password, "-keypass", password).inheritIO().start();
    // A nonzero exit means no usable key was made.
    assertEquals(0, p.waitFor());
    return key;
  }

  @Test
  void configuresTheTlsIdentity() throws Exception {
    Path key = makeKey(dir, "secret1");
    Path pwFile = Files.writeString(dir.resolve("pw.txt"), "secret1\n");
    Path props = Files.writeString(dir.resolve("ssl.properties"),
        "javax.net.ssl.keyStore=" + key + "\njavax.net.ssl.keyStorePassword=secret1\n"
        + "javax.net.ssl.trustStore=" + key + "\njavax.net.ssl.trustStorePassword=secret1\n");
    // The properties are cloned because System.getProperties returns the live object that
    // SSLCONFIGURE changes.
    Properties savedProps = (Properties)System.getProperties().clone();
    SSLContext savedContext = SSLContext.getDefault();
    SSLSocketFactory savedFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    HostnameVerifier savedVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
    // The server presents the key as its certificate. A client trusts it only when told to trust
    // every server, or when given a trust store that holds this key.
    HttpsServer server = startServer(key, "secret1");
    String url = "https://127.0.0.1:" + server.getAddress().getPort() + "/";
    try {
      ShellRun sh = new ShellRun();
      // /INSECURE accepts any host name and any server.
      sh.run("SSLCONFIGURE PRIVKEYFILE=" + key + " PASSWORD=secret1 LABEL=DN /INSECURE");
      assertEquals(DN, sh.results().get("DN"));
      assertTrue(HttpsURLConnection.getDefaultHostnameVerifier().verify("any.host", null));
      assertEquals("hello", get(url), "every server is trusted");

      sh.run("SSLCONFIGURE PRIVKEYFILE=" + key + " PASSWORDFILE=" + pwFile + " LABEL=DN2 /ANYHOSTNAME");
      assertEquals(DN, sh.results().get("DN2"));
      // Without /INSECURE the default trust store is in force again, and the self-signed
      // certificate is rejected.
      assertThrows(IOException.class, () -> get(url), "the JDK's trust store does not know the key");

      // PROPSFILE copies its entries into the system properties, and /V prints the closing INFO
      // line.
      String out = sh.run("SSLCONFIGURE PROPSFILE=" + props + " LABEL=DN3 /V");
      assertEquals("INFO: SSLCONFIGURE: Configuration complete for " + DN + "\n", out);
      assertEquals(DN, sh.results().get("DN3"));
      assertEquals(key.toString(), System.getProperty("javax.net.ssl.keyStore"));
      // Host names are checked again, because the earlier /ANYHOSTNAME did not carry over.
      assertThrows(IOException.class, () -> get(url), "the host name 127.0.0.1 is not the key's");
      sh.run("SSLCONFIGURE PROPSFILE=" + props + " /ANYHOSTNAME");
      assertEquals("hello", get(url), "the trust store of the properties trusts the key");

      // With no key, the DN is null. /BIGTLSMAX raises the limits on TLS handshake message size
      // and certificate chain length.
      out = sh.run("SSLCONFIGURE /INSECURE /BIGTLSMAX /V");
      assertTrue(out.contains("Configuration complete for null (i.e. unsuccessful"), out);
      assertEquals("60000", System.getProperty("jdk.tls.maxHandshakeMessageSize"));
      assertEquals("70", System.getProperty("jdk.tls.maxCertificateChainLength"));

      out = sh.run("SSLCONFIGURE PRIVKEYFILE=" + key + " PASSWORD=wrong LABEL=DN4");
      // A wrong password gives an error and stores no result.
      assertEquals("ERROR: Can not load key store " + key + ": keystore password was incorrect\n", out);
      assertNull(sh.results().get("DN4"));
    } finally {
      server.stop(0);
      System.setProperties(savedProps);
      SSLContext.setDefault(savedContext);
      HttpsURLConnection.setDefaultSSLSocketFactory(savedFactory);
      HttpsURLConnection.setDefaultHostnameVerifier(savedVerifier);
    }
  }

  /** Starts an HTTPS server on 127.0.0.1 that answers "hello" with the key as its certificate. */
  private static HttpsServer startServer(Path key, String password) throws Exception {
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(key)) {
      ks.load(in, password.toCharArray());
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, password.toCharArray());
    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(kmf.getKeyManagers(), null, null);
    // Port 0 lets the system pick a free port, which is read back through getAddress.
    HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ctx));
    server.createContext("/", ex -> {
      byte[] body = "hello".getBytes();
      // The length is sent before the body, and close ends the exchange.
      ex.sendResponseHeaders(200, body.length);
      ex.getResponseBody().write(body);
      ex.close();
    });
    server.start();
    return server;
  }

  private static String get(String url) throws IOException {
    HttpsURLConnection conn = (HttpsURLConnection)new URL(url).openConnection();
    try (InputStream in = conn.getInputStream()) {
      return new String(in.readAllBytes());
    } finally {
      // disconnect runs whether or not the read succeeds.
      conn.disconnect();
    }
  }
}
