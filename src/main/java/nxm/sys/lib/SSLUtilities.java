/*
 * Builds one SSLContext from a PKCS#12 key and a choice of trust, and installs it as the default
 * of the JVM and of HttpsURLConnection; it also asks an HTTP authorization service about users.
 * The public init methods all go through init. They differ in whether every server is trusted,
 * whether host names are checked and whether system properties supply missing store names. Each
 * call replaces the context and host verifier that the call before it set. The attribute checks
 * parse a JSON answer, walk to an attribute through keyPaths and compare its text values with a
 * comma-separated wanted list. keyPaths is static and shared by every caller until
 * overideJsonKeyPaths replaces it.
 */
package nxm.sys.lib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The TLS identity of the program and the checks of a user's authorization.
 *
 * <p>The init methods load the user's PKCS#12 key, build the key and trust managers and make
 * their SSLContext the default one of the JVM and of {@link HttpsURLConnection}. A properties
 * file given to them is applied as system properties: it may name the key store
 * ({@code javax.net.ssl.keyStore}, {@code keyStorePassword}, {@code keyStoreType}), the trust
 * store ({@code javax.net.ssl.trustStore}, {@code trustStorePassword}, {@code trustStoreType}) and
 * the authorization service ({@value #SERVICE_PROPERTY}).
 *
 * <p>The authorization service is found through the system property {@value #SERVICE_PROPERTY},
 * else the environment variable {@value #SERVICE_ENV}: its base URL, such as
 * {@code https://host:port}. It answers {@code GET <base>/attributes?dn=DN} with the user's
 * attributes as a JSON object, and {@code GET <base>/membership?dn=DN&project=P&group=G} with
 * {@code {"member":true}} or {@code {"member":false}}; an unknown user gets status 404. When no
 * service is set or reachable, the checks that ask it answer "not authorized".
 *
 * <p>An attribute is matched to a JSON key without regard to case; a key path set by
 * {@link #overideJsonKeyPaths(String)} may point it to a nested key. The wanted value of an
 * attribute is one value or several separated by commas; the user's value is a JSON value or an
 * array of them. The user must have every wanted value, or one of them in a partial match.
 */
public class SSLUtilities {
  /** The system property that holds the base URL of the authorization service. */
  public static final String SERVICE_PROPERTY = "authorization.service.url";
  /** The environment variable that holds it when the property is not set. */
  public static final String SERVICE_ENV = "AUTHORIZATION_SERVICE_URL";

  /**
   * Captured when the class initialises, before any init method replaces the default verifier, so
   * initSSLContext can restore the JDK's own host name check after an earlier call installed the
   * accept-all one.
   */
  private static final HostnameVerifier JDK_VERIFIER =
      HttpsURLConnection.getDefaultHostnameVerifier();
  /**
   * One mapper is shared by every parse in this class.
   */
  private static final ObjectMapper JSON = new ObjectMapper();
  /**
   * Connecting and reading each give up after 10 seconds with an IOException, which ask turns into
   * a warning and a null answer.
   */
  private static final int TIMEOUT_MS = 10000;

  /**
   * Accepts any chain without checking it and names no accepted issuers; init uses it as the only
   * trust manager when trustAll is set.
   */
  private static final X509TrustManager TRUST_ALL = new X509TrustManager() {
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
      return new X509Certificate[0];
    }
  };

  private static String nssLibsDir;
  /**
   * Maps an upper-cased attribute name to a dotted key path; while it is empty, each attribute is
   * looked up under its own name. It is only ever replaced whole, never changed in place.
   */
  private static Map<String,String> keyPaths = Collections.emptyMap();

  private SSLUtilities() {
  }

  /**
   * @param dir the folder of the NSS libraries, for a PKCS#11 key store; null for none. This
   *     set-up reads PKCS#12 key files only, so it is kept and not used.
   */
  public static void setNssLibsDir(String dir) {
    nssLibsDir = dir;
  }

  /**
   * Sets up TLS that trusts every server and checks no host name.
   * @param M the context
   * @param key the PKCS#12 file of the user's key, or null for none
   * @param pw its password, or null
   * @param pwFile a file whose first line is the password, used when pw is null
   * @return the distinguished name of the user's certificate, or null when no key was loaded
   * @throws MidasException when a file can't be read or the key can't be loaded
   */
  public static String initInsecureSSL(Midas M, String key, String pw, String pwFile) {
    // Gives no protocol and no trust store, so init uses "TLS" and TRUST_ALL, and with useProps
    // false it takes no key store from the system properties.
    return init(M, null, null, key, pw, pwFile, null, null, true, false);
  }

  /**
   * Sets up TLS that trusts every server and checks no host name, after applying a properties
   * file.
   * @param M the context
   * @param key the PKCS#12 file of the user's key; null to take the key store the properties
   *     name when useProps is true
   * @param pw its password, or null
   * @param pwFile a file whose first line is the password, used when pw is null
   * @param props a properties file to apply as system properties, or null
   * @param useProps true to take the key store from the properties when key is null
   * @return the distinguished name of the user's certificate, or null when no key was loaded
   * @throws MidasException when a file can't be read or the key can't be loaded
   */
  public static String initInsecureSSL(Midas M, String key, String pw, String pwFile, String props,
      boolean useProps) {
    // Applies the properties file first, so with useProps true a null key can still be filled from
    // javax.net.ssl.keyStore.
    return init(M, null, props, key, pw, pwFile, null, null, true, useProps);
  }

  /**
   * Sets up TLS with the configured key and trust stores, without checking host names.
   * @param M the context
   * @param protocol the TLS protocol, or null for "TLS"
   * @param props a properties file to apply as system properties, or null
   * @param key the PKCS#12 file of the user's key, or null for the key store the properties name
   * @param pw its password, or null
   * @param pwFile a file whose first line is the password, used when pw is null
   * @param trustFile the trust store, or null for the one the properties name, else the JDK's
   * @param trustPw the password of the trust store, or null
   * @return the distinguished name of the user's certificate, or null when no key was loaded
   * @throws MidasException when a file can't be read or a store can't be loaded
   */
  public static String initAnyHostNameSSL(Midas M, String protocol, String props, String key,
      String pw, String pwFile, String trustFile, String trustPw) {
    // Runs the full set-up, including the restore of the JDK verifier, and only then replaces that
    // verifier with one that accepts every host.
    String dn = initSSLContext(M, protocol, props, key, pw, pwFile, trustFile, trustPw);
    HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> true);
    return dn;
  }

  /**
   * Sets up TLS with the configured key and trust stores; the JDK checks the host names.
   * @param M the context
   * @param protocol the TLS protocol, or null for "TLS"
   * @param props a properties file to apply as system properties, or null
   * @param key the PKCS#12 file of the user's key, or null for the key store the properties name
   * @param pw its password, or null
   * @param pwFile a file whose first line is the password, used when pw is null
   * @param trustFile the trust store, or null for the one the properties name, else the JDK's
   * @param trustPw the password of the trust store, or null
   * @return the distinguished name of the user's certificate, or null when no key was loaded
   * @throws MidasException when a file can't be read or a store can't be loaded
   */
  public static String initSSLContext(Midas M, String protocol, String props, String key,
      String pw, String pwFile, String trustFile, String trustPw) {
    // With trustAll false and useProps true, a missing key store or trust store is taken from the
    // javax.net.ssl properties.
    String dn = init(M, protocol, props, key, pw, pwFile, trustFile, trustPw, false, true);
    // Puts back the JDK verifier captured at class load, undoing any accept-all verifier that an
    // earlier call installed.
    HttpsURLConnection.setDefaultHostnameVerifier(JDK_VERIFIER);
    return dn;
  }

  private static String init(Midas M, String protocol, String props, String key, String pw,
      String pwFile, String trustFile, String trustPw, boolean trustAll, boolean useProps) {
    // The properties are applied before any store name is looked up, so this file can supply the
    // javax.net.ssl settings read below; they stay set for the whole JVM afterwards.
    if (props != null) {
      Properties p = new Properties();
      try (BufferedReader in = Files.newBufferedReader(Paths.get(props))) {
        p.load(in);
      } catch (IOException e) {
        M.error("Can not read properties file " + props + ": " + e, e);
      }
      for (String name : p.stringPropertyNames()) {
        System.setProperty(name, p.getProperty(name));
      }
    }
    // PKCS12 is assumed for a key file that was given; only a key store taken from the properties
    // can change the type through keyStoreType.
    String keyType = "PKCS12";
    if (key == null && useProps) {
      key = System.getProperty("javax.net.ssl.keyStore");
      keyType = System.getProperty("javax.net.ssl.keyStoreType", keyType);
      // The keyStorePassword property is used only when neither a password nor a password file was
      // given, so a given pwFile wins over a set property.
      if (pw == null && pwFile == null) pw = System.getProperty("javax.net.ssl.keyStorePassword");
    }
    // Only the first line of the file is the password; an empty file makes readLine give null, and
    // the store is then opened with a null password.
    if (pw == null && pwFile != null) {
      try (BufferedReader in = Files.newBufferedReader(Paths.get(pwFile))) {
        pw = in.readLine();
      } catch (IOException e) {
        M.error("Can not read password file " + pwFile + ": " + e, e);
      }
    }
    // The same char array unlocks both the store and, in kmf.init, its private keys, so the key
    // entries must share the store's password.
    char[] pass = (pw == null) ? null : pw.toCharArray();
    try {
      KeyManager[] kms = null;
      String dn = null;
      // Without a key, kms and dn both stay null when ctx.init is reached.
      if (key != null) {
        KeyStore ks = load(M, keyType, key, pass);
        KeyManagerFactory kmf =
            KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        kms = kmf.getKeyManagers();
        // The name comes from the first key entry that carries an X.509 certificate, in the
        // store's alias order.
        dn = getDN(ks);
      }
      // Starts as TRUST_ALL and is replaced below unless trustAll is set.
      TrustManager[] tms = {TRUST_ALL};
      if (!trustAll) {
        // A trust store comes from the properties only when none was given and useProps is set;
        // the trustStorePassword property fills only a missing password.
        if (trustFile == null && useProps) {
          trustFile = System.getProperty("javax.net.ssl.trustStore");
          if (trustPw == null) trustPw = System.getProperty("javax.net.ssl.trustStorePassword");
        }
        // Unlike the key store type, the trustStoreType property applies to any trust file,
        // whether given or taken from the properties; without it the JVM's default KeyStore type
        // is used.
        String trustType =
            System.getProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType());
        // A null store makes TrustManagerFactory fall back to the JDK's default trust material.
        KeyStore ts = (trustFile == null) ? null
            : load(M, trustType, trustFile, (trustPw == null) ? null : trustPw.toCharArray());
        TrustManagerFactory tmf =
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ts);
        tms = tmf.getTrustManagers();
      }
      // The protocol names a family such as TLS or TLSv1.3; an unknown name raises
      // NoSuchAlgorithmException, which is caught below as a GeneralSecurityException.
      SSLContext ctx = SSLContext.getInstance((protocol == null) ? "TLS" : protocol);
      ctx.init(kms, tms, null);
      // Both defaults are set, so code that uses SSLContext.getDefault and code that uses
      // HttpsURLConnection both get this identity, including ask below when the service URL is
      // https.
      SSLContext.setDefault(ctx);
      HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
      // Only the trust-all path sets a verifier here; the other paths leave that to initSSLContext
      // and initAnyHostNameSSL.
      if (trustAll) HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> true);
      return dn;
    } catch (GeneralSecurityException e) {
      M.error("Can not set up TLS: " + e, e);
      return null;
    }
  }

  /** Loads a key or trust store from a file. */
  private static KeyStore load(Midas M, String type, String file, char[] pass) {
    // The stream is closed after loading whether or not the load succeeded; the type string picks
    // the KeyStore implementation, such as PKCS12 or JKS.
    try (InputStream in = Files.newInputStream(Paths.get(file))) {
      KeyStore ks = KeyStore.getInstance(type);
      ks.load(in, pass);
      return ks;
    } catch (IOException | GeneralSecurityException e) {
      M.error("Can not load key store " + file + ": " + e.getMessage(), e);
      return null;
    }
  }

  /** @return the subject of the certificate of the first key entry, or null */
  private static String getDN(KeyStore ks) throws GeneralSecurityException {
    // Aliases that hold only a trusted certificate are skipped, so a store that lists CA
    // certificates before the key still gives the key owner's name.
    for (String alias : Collections.list(ks.aliases())) {
      Certificate cert = ks.getCertificate(alias);
      if (ks.isKeyEntry(alias) && cert instanceof X509Certificate) {
        // getName gives the comma-separated form with the most specific part first, such as
        // CN=user,OU=unit,O=org.
        return ((X509Certificate)cert).getSubjectX500Principal().getName();
      }
    }
    return null;
  }

  /**
   * Sets where attributes are found in a JSON answer, replacing the paths set before.
   * @param propsFile a properties file of {@code ATTRIBUTE=key.key...} lines: the keys from the
   *     top of the JSON object down to the attribute's value
   * @throws MidasException when the file can't be read
   */
  public static void overideJsonKeyPaths(String propsFile) {
    // A read failure throws at once, and keyPaths is assigned only after the whole file is read,
    // so the earlier paths stay in effect.
    Properties p = new Properties();
    try (BufferedReader in = Files.newBufferedReader(Paths.get(propsFile))) {
      p.load(in);
    } catch (IOException e) {
      throw new MidasException("Can not read JSON key paths " + propsFile + ": " + e, e);
    }
    Map<String,String> paths = new HashMap<>();
    for (String name : p.stringPropertyNames()) {
      // Names are upper-cased to match find, which upper-cases the attribute before the lookup;
      // the paths keep their case but are matched without regard to case.
      paths.put(name.toUpperCase(), p.getProperty(name));
    }
    // Replaces rather than merges: an attribute missing from the new file falls back to its own
    // name as the key.
    keyPaths = paths;
  }

  /**
   * @param json a JSON object, as the authorization service answers
   * @param attrs the wanted attributes and their values
   * @param partial true if one wanted value of an attribute is enough
   * @return true if the JSON has every attribute with its values; false when attrs is null or the
   *     text is not a JSON object
   */
  public static boolean verifyJsonHasAttributes(String json, Table attrs, boolean partial) {
    // The JSON text is parsed even when attrs is null; both a null attrs and a text that is not an
    // object answer false.
    JsonNode root = parse(json);
    if (root == null || attrs == null) return false;
    // Every attribute must match, so an empty attrs table with a valid JSON object answers true.
    for (Map.Entry<String,Object> e : attrs.entrySet()) {
      // Each table value is turned to text and split on commas inside matches, so a value of "a,b"
      // wants both a and b, or either one when partial.
      if (!matches(find(root, e.getKey()), e.getValue(), partial)) return false;
    }
    return true;
  }

  /**
   * @param attrs the user's attributes as a JSON object, as {@link #getClientAttributes(String)}
   *     gives them; may be null
   * @param attr the attribute's name
   * @param value the wanted value
   * @param partial true if one wanted value is enough
   * @return true if the user has the attribute with the wanted value
   */
  public static boolean verifyUserAttribute(CharSequence attrs, String attr, Object value,
      boolean partial) {
    // attrs is the raw JSON text; a null, such as getClientAttributes gives for an unknown user,
    // or a text that is not an object answers false.
    JsonNode root = (attrs == null) ? null : parse(attrs.toString());
    return root != null && matches(find(root, attr), value, partial);
  }

  /**
   * Asks the authorization service for a user's attributes.
   * @param dn the user's distinguished name
   * @return the service's answer, a JSON object; null when the service is not set, not reachable
   *     or does not know the user
   */
  public static CharSequence getClientAttributes(String dn) {
    // The DN is URL-encoded, so its commas and equals signs travel as %2C and %3D, and its spaces
    // as '+'.
    return ask("/attributes?dn=" + encode(dn));
  }

  /**
   * Asks the authorization service whether a user is a member of a group of a project.
   * @param dn the user's distinguished name
   * @param group the group
   * @param project the project
   * @return true only if the service says so
   */
  public static boolean verifyGroupProject(String dn, String group, String project) {
    // The query gives dn, then project, then group, unlike the method's order of group then
    // project.
    CharSequence answer = ask("/membership?dn=" + encode(dn) + "&project=" + encode(project)
        + "&group=" + encode(group));
    JsonNode root = (answer == null) ? null : parse(answer.toString());
    // path gives a missing node rather than null when "member" is absent, and asBoolean(false)
    // turns that missing node into false.
    return root != null && root.path("member").asBoolean(false);
  }

  /** @return the body of the service's answer to a GET, or null */
  private static String ask(String pathAndQuery) {
    // The system property wins over the environment variable; System.getenv is called even when
    // the property is set, because it is the default argument.
    String base = System.getProperty(SERVICE_PROPERTY, System.getenv(SERVICE_ENV));
    if (base == null || base.isEmpty()) {
      Shell.warning("No authorization service is set (" + SERVICE_PROPERTY + " or " + SERVICE_ENV
          + ")");
      return null;
    }
    try {
      // The base is joined as it stands, so a base ending in '/' gives a double slash before
      // attributes or membership.
      HttpURLConnection conn = (HttpURLConnection)new URL(base + pathAndQuery).openConnection();
      conn.setConnectTimeout(TIMEOUT_MS);
      conn.setReadTimeout(TIMEOUT_MS);
      try {
        // Any status but 200, such as the 404 for an unknown user, gives null without a warning
        // and without reading the body.
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
        try (InputStream in = conn.getInputStream()) {
          // The body is decoded as UTF-8 whatever charset the answer declares.
          return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
      } finally {
        // disconnect runs after every outcome of the request, including the early return for a
        // status that is not 200.
        conn.disconnect();
      }
    } catch (IOException e) {
      // A malformed base URL also ends up here, since MalformedURLException is an IOException, and
      // gets the same warning.
      Shell.warning("Authorization service " + base + " not reachable: " + e);
      return null;
    }
  }

  private static String encode(String s) {
    // A null part becomes an empty parameter, as in "dn=", rather than an error.
    return URLEncoder.encode((s == null) ? "" : s, StandardCharsets.UTF_8);
  }

  /** @return the JSON object of the text, or null when it is not one */
  private static JsonNode parse(String json) {
    if (json == null) return null;
    try {
      JsonNode root = JSON.readTree(json);
      // A top-level array or scalar counts as no answer, because find walks only object
      // properties.
      return (root != null && root.isObject()) ? root : null;
    } catch (JsonProcessingException e) {
      return null;
    }
  }

  /** @return the value of an attribute, through its key path, or null */
  private static JsonNode find(JsonNode root, String attr) {
    // Without a configured path, the attribute name itself is the path, so a name with a dot in it
    // is split into several keys just as a configured path is.
    String path = keyPaths.getOrDefault(attr.toUpperCase(), attr);
    JsonNode node = root;
    for (String name : path.split("\\.")) {
      JsonNode next = null;
      // Keys are compared without regard to case; when several keys differ only in case, the last
      // one in the object wins.
      for (Map.Entry<String,JsonNode> e : node.properties()) {
        if (e.getKey().equalsIgnoreCase(name)) next = e.getValue();
      }
      // A missing key at any step, or a scalar reached before the path ends, which has no
      // properties, ends the walk with null, and matches treats that as no match.
      if (next == null) return null;
      node = next;
    }
    return node;
  }

  /** @return true if the user's value holds every wanted value, or one when partial */
  private static boolean matches(JsonNode have, Object want, boolean partial) {
    if (have == null || want == null) return false;
    Set<String> values = new HashSet<>();
    // An array is flattened one level: its scalar elements are collected as text and nested
    // objects or arrays are skipped; a single scalar counts as a one-element list.
    for (JsonNode n : have.isArray() ? have : Collections.singletonList(have)) {
      if (n.isValueNode()) values.add(n.asText());
    }
    // For the wanted value "admin, ops" and the user's ["ops"], wanted is ["admin"," ops"]; after
    // the trim only ops is found, so found is 1, which is true when partial and false otherwise.
    String[] wanted = want.toString().split(",");
    int found = 0;
    for (String w : wanted) {
      if (values.contains(w.trim())) found++;
    }
    // An empty wanted value splits into one empty element, which only an empty user value matches.
    return partial ? found > 0 : found == wanted.length;
  }
}
