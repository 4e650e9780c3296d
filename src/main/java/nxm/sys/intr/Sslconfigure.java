/*
 * Sets up SSL identity for this VM from a key file, a password or password file, and an optional
 * properties file. It then stores the distinguished name of the user certificate in the results
 * under LABEL. One of three SSLUtilities setups is chosen: an insecure one, one without host name
 * checks, or a full context. NSSLIBSDIR is passed to SSLUtilities before any setup call, and the
 * optional TLS limits are set before any of them as well.
 */
package nxm.sys.intr;

import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.SSLUtilities;

/** Intrinsic to configure the current VM to be able to do SSL identity based encryption and authentication.
 */
public class Sslconfigure extends Intrinsic {    
    public int open() {
        String propsFile = MA.getCS("PROPSFILE", null);
        String privKeyFile = MA.getCS("PRIVKEYFILE", null);
        String passwd = MA.getCS("PASSWORD", null);
        String passwdFile = MA.getCS("PASSWORDFILE", null);
        SSLUtilities.setNssLibsDir(MA.getCS("NSSLIBSDIR", null));
        String label = MA.getU("LABEL", null);
        // Each switch defaults to whether it was given at all, so a bare /INSECURE turns that mode
        // on.
        boolean insecure = MA.getState("/INSECURE", MA.find("/INSECURE"));
        boolean noHostNameVerification = MA.getState("/ANYHOSTNAME", MA.find("/ANYHOSTNAME"));
        String userDN = null;
        
        // optionally enlarge the JDK's maximum TLS handshake message size and certificate chain length
        boolean enlargeJdkTlsMaxs = MA.getState("/BIGTLSMAX", MA.find("/BIGTLSMAX"));
        if (enlargeJdkTlsMaxs) {
            // maximum TLS handshake message size of 60000 bytes
            System.setProperty("jdk.tls.maxHandshakeMessageSize", "60000");

            // maximum TLS certificate chain length of 70
            System.setProperty("jdk.tls.maxCertificateChainLength", "70");
        }
        
        // /INSECURE wins over /ANYHOSTNAME. Within it, the properties file is used when PROPSFILE
        // is given or /PROPSFORUSER is set.
        if (insecure) {
            boolean propsForUser = MA.getState("/PROPSFORUSER", MA.find("/PROPSFORUSER"));
            if (!propsForUser && propsFile == null) {
               userDN = SSLUtilities.initInsecureSSL(M, privKeyFile, passwd, passwdFile);
            // also use the properties file
            } else {
                userDN = SSLUtilities.initInsecureSSL(M, privKeyFile, passwd, passwdFile, propsFile, true);
            }

        // configured key and trust stores, without host name verification
        } else if (noHostNameVerification) {
            userDN = SSLUtilities.initAnyHostNameSSL(M, null, propsFile, privKeyFile, passwd, passwdFile, null, null);
            
        // configured key and trust stores
        } else {
            // PWDFILE only triggers the deprecation notice, and only in this branch; its value is
            // not read here.
            if (MA.find("PWDFILE")) { 
                M.deprecate("Use of PWDFILE= is deprecated, use PASSWORDFILE=");
            }
            userDN = SSLUtilities.initSSLContext(M, null, propsFile, privKeyFile, passwd, passwdFile, null, null);
        }

        // store the distinguished name of the user's certificate
        if (!(label == null || label.isEmpty()))
            MR.put(label, userDN);
        
        if (verbose) {
            // A null userDN is joined as the text null, followed by the explanation.
            String infoUserDN = userDN != null ? userDN : userDN + " (i.e. unsuccessful in loading User Certificate)"; 
            M.info("SSLCONFIGURE: Configuration complete for " + infoUserDN);
        }

        return 9;
    }
}
