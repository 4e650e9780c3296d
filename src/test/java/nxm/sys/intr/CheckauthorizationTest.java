/*
 * Checks CHECKAUTH in two ways. The first test checks it against a JSON answer given on the line.
 * The second checks it against a separate Java process, started from a source file with a table of
 * users, which CHECKAUTH queries over HTTP once SSLCONFIGURE points at it. The second test changes
 * process-wide SSL defaults and system properties, so it saves them first and restores them in
 * finally for the tests that follow.
 */
package nxm.sys.intr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nxm.sys.lib.SSLUtilities;
import nxm.sys.lib.ShellRun;

/**
 * CHECKAUTHORIZATION: checks a JSON answer given on the line, and asks the stand-in
 * authorization service (stubs/AuthorizationService.java), started here, which SSLCONFIGURE's
 * PROPSFILE points to.
 */
class CheckauthorizationTest {
  /**
   * The distinguished name of the user that the table gives both attributes and a membership.
   */
  private static final String ALICE = "USERDN=\"CN=Alice,O=Org\"";

  @TempDir
  Path dir;

  @Test
  void checksAJsonAnswer() throws Exception {
    ShellRun sh = new ShellRun();
    String json = " JSONRESPONSE={\"role\":\"admin\",\"groups\":[\"a\",\"b\"],\"user\":{\"site\":\"east\"}}";
    // A quoted GROUPS value lists several entries, each of which must appear in the answer's
    // groups array.
    sh.run("CHECKAUTH LABEL=OK" + json + " USERATTR={ROLE=admin,GROUPS=\"a,b\"}");
    assertEquals(true, sh.results().get("OK"));
    // Without LABEL the outcome is stored as AUTHORIZED.
    sh.run("CHECKAUTH" + json + " USERATTR={ROLE=admin}");
    assertEquals(true, sh.results().get("AUTHORIZED"));
    sh.run("CHECKAUTH LABEL=OK" + json + " USERATTR={ROLE=guest}");
    assertEquals(false, sh.results().get("OK"));
    sh.run("CHECKAUTH LABEL=OK" + json + " USERATTR={SITE=east}");
    assertEquals(false, sh.results().get("OK"), "no key SITE at the top");
    sh.run("CHECKAUTH LABEL=OK" + json + " USERATTR={GROUPS=\"a,c\"}");
    assertEquals(false, sh.results().get("OK"));
    // With /ALLOWPARTIAL the check passes even though c is missing from the groups.
    sh.run("CHECKAUTH LABEL=OK" + json + " USERATTR={GROUPS=\"a,c\"} /ALLOWPARTIAL");
    assertEquals(true, sh.results().get("OK"));
    sh.run("CHECKAUTH LABEL=OK" + json);
    assertEquals(false, sh.results().get("OK"), "no attributes to check");

    Path paths = Files.writeString(dir.resolve("paths.properties"), "SITE=user.site\n");
    try {
      // The properties file maps SITE to the nested path user.site, which lets the check reach
      // east.
      sh.run("CHECKAUTH LABEL=OK" + json + " USERATTR={SITE=east} JSONPATHPROPS=" + paths);
      assertEquals(true, sh.results().get("OK"));
    } finally {
      // Overriding the paths with an empty file keeps SITE=user.site from affecting later
      // CHECKAUTH runs in this JVM.
      SSLUtilities.overideJsonKeyPaths(Files.writeString(dir.resolve("none.properties"), "").toString());
    }
  }

  @Test
  void asksTheAuthorizationService() throws Exception {
    // Rows are kind|DN|... Attribute rows hold a JSON answer, which is empty for the second user,
    // and the member row puts the first user in project P1, group G1.
    Path table = Files.writeString(dir.resolve("auth.tbl"), "# kind|DN|...\n"
        + "attributes|CN=Alice,O=Org|{\"role\":\"admin\",\"groups\":[\"a\",\"b\"]}\n"
        + "attributes|CN=Bob,O=Org|\n"
        + "member|CN=Alice,O=Org|P1|G1\n");
    // Port 0 lets the process pick a free port, which it reports on its first line of output; its
    // errors go to this test's stderr.
    Process service = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        Paths.get("stubs", "AuthorizationService.java").toAbsolutePath().toString(), "0", table.toString())
        .redirectError(ProcessBuilder.Redirect.INHERIT).start();
    Properties savedProps = (Properties)System.getProperties().clone();
    SSLContext savedContext = SSLContext.getDefault();
    SSLSocketFactory savedFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    HostnameVerifier savedVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
    try {
      String ready = new BufferedReader(new InputStreamReader(service.getInputStream())).readLine();
      assertTrue(ready != null && ready.startsWith("listening on "), ready);
      Path props = Files.writeString(dir.resolve("ssl.properties"), SSLUtilities.SERVICE_PROPERTY
          + "=http://127.0.0.1:" + ready.substring(13) + "\n");
      ShellRun sh = new ShellRun();
      sh.run("SSLCONFIGURE PROPSFILE=" + props + " /INSECURE");

      String out = sh.run("CHECKAUTH LABEL=OK " + ALICE + " USERATTR={ROLE=admin,GROUPS=a}");
      // The first REST query prints a deprecation notice ahead of anything else.
      assertTrue(out.startsWith("INFO: Support of REST service based authorization is deprecated"), out);
      assertEquals(true, sh.results().get("OK"));
      sh.run("CHECKAUTH LABEL=OK " + ALICE + " USERATTR={ROLE=admin,GROUPS=\"a,c\"}");
      assertEquals(false, sh.results().get("OK"));
      sh.run("CHECKAUTH LABEL=OK " + ALICE + " USERATTR={GROUPS=\"a,c\"} /ALLOWPARTIAL");
      assertEquals(true, sh.results().get("OK"));
      sh.run("CHECKAUTH LABEL=OK USERDN=\"CN=Eve,O=Org\" USERATTR={ROLE=admin}");
      assertEquals(false, sh.results().get("OK"), "unknown user");
      sh.run("CHECKAUTH LABEL=OK " + ALICE);
      assertEquals(false, sh.results().get("OK"), "without USERATTR only an empty answer passes");
      // The second user's attribute row is empty, so this call passes.
      sh.run("CHECKAUTH LABEL=OK USERDN=\"CN=Bob,O=Org\"");
      assertEquals(true, sh.results().get("OK"));

      sh.run("CHECKAUTH LABEL=OK " + ALICE + " PROJECT=P1 GROUP=G1");
      assertEquals(true, sh.results().get("OK"));
      sh.run("CHECKAUTH LABEL=OK " + ALICE + " PROJECT=P1 GROUP=G2");
      assertEquals(false, sh.results().get("OK"));
      sh.run("CHECKAUTH LABEL=OK USERDN=\"CN=Bob,O=Org\" PROJECT=P1 GROUP=G1");
      assertEquals(false, sh.results().get("OK"));
      out = sh.run("CHECKAUTH LABEL=OK2 " + ALICE + " PROJECT=P1");
      // PROJECT without GROUP is an error, and the label is left unset.
      assertTrue(out.endsWith("ERROR: Attributelogin PROJ_GROUP: must specify project and group to authenticate against\n"), out);
      assertEquals(null, sh.results().get("OK2"));

      service.destroy();
      // waitFor makes sure the port is closed before the next query is sent.
      service.waitFor();
      out = sh.run("CHECKAUTH LABEL=OK " + ALICE + " PROJECT=P1 GROUP=G1");
      assertTrue(out.contains("WARNING: Authorization service http://127.0.0.1:"), out);
      assertEquals(false, sh.results().get("OK"));
      // Setting OK to TRUE before each call shows that a failed query writes false rather than
      // leaving the old value.
      sh.run("RESULTS OK TRUE");
      sh.run("CHECKAUTH LABEL=OK " + ALICE + " USERATTR={ROLE=admin}");
      assertEquals(false, sh.results().get("OK"));
      sh.run("RESULTS OK TRUE");
      sh.run("CHECKAUTH LABEL=OK USERDN=\"CN=Bob,O=Org\"");
      assertEquals(false, sh.results().get("OK"));
      sh.run("RESULTS OK TRUE");
      sh.run("CHECKAUTH LABEL=OK " + ALICE + " USERATTR={}");
      assertEquals(false, sh.results().get("OK"), "an empty USERATTR passes nobody while the service is down");
    } finally {
      // Ends the process even when an assertion fails before the first destroy.
      service.destroy();
      System.setProperties(savedProps);
      SSLContext.setDefault(savedContext);
      HttpsURLConnection.setDefaultSSLSocketFactory(savedFactory);
      HttpsURLConnection.setDefaultHostnameVerifier(savedVerifier);
    }
  }
}
