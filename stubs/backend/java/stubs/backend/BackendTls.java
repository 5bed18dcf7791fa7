// Stand-in (tests and local runs only): the TLS identity of the backend stand-in (BackendServer).
// A test CA made once and kept in <backend.tls.dir> (default target/backend-tls) as ca.pem, a
// server certificate for 127.0.0.1/localhost signed by it, and truststore.p12 (PKCS#12, password
// "changeit") holding only that CA. A run trusts the stand-in by pointing the standard
// javax.net.ssl.trustStore settings at that file (trustItsCertificate does this in-process);
// nothing skips certificate checks.
package stubs.backend;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public final class BackendTls {
    public static final String TRUST_STORE_PASSWORD = "changeit";

    private static HeldCertificate ca;

    private BackendTls() {}

    public static File dir() {
        String d = System.getProperty("backend.tls.dir");
        return d != null ? new File(d) : new File(System.getProperty("user.dir"), "target/backend-tls");
    }

    public static File trustStoreFile() {
        return new File(dir(), "truststore.p12");
    }

    /** The CA: read from ca.pem, or made and stored there when absent or about to expire. */
    public static synchronized HeldCertificate ca() throws IOException {
        if (ca != null) return ca;
        File dir = dir();
        dir.mkdirs();
        File pem = new File(dir, "ca.pem");
        HeldCertificate loaded = null;
        if (pem.isFile()) {
            loaded = HeldCertificate.decode(new String(Files.readAllBytes(pem.toPath()), StandardCharsets.US_ASCII));
            if (loaded.certificate().getNotAfter().getTime() < System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1)) {
                loaded = null;
            }
        }
        if (loaded == null) {
            HeldCertificate made = new HeldCertificate.Builder()
                    .certificateAuthority(0)
                    .commonName("backend stand-in test CA")
                    .duration(3650, TimeUnit.DAYS)
                    .build();
            File tmp = File.createTempFile("ca-", ".pem", dir);
            Files.write(tmp.toPath(), (made.certificatePem() + made.privateKeyPkcs8Pem()).getBytes(StandardCharsets.US_ASCII));
            try {
                // another process may have stored one meanwhile: then that one is used
                if (pem.isFile()) {
                    Files.move(tmp.toPath(), pem.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
                } else {
                    Files.move(tmp.toPath(), pem.toPath());
                }
                loaded = made;
            } catch (FileAlreadyExistsException e) {
                Files.deleteIfExists(tmp.toPath());
                loaded = HeldCertificate.decode(new String(Files.readAllBytes(pem.toPath()), StandardCharsets.US_ASCII));
            }
        }
        writeTrustStore(loaded);
        ca = loaded;
        return ca;
    }

    private static void writeTrustStore(HeldCertificate ca) throws IOException {
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(null, null);
            ks.setCertificateEntry("backend-stand-in-ca", ca.certificate());
            File tmp = File.createTempFile("truststore", ".p12", dir());
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                ks.store(out, TRUST_STORE_PASSWORD.toCharArray());
            }
            Files.move(tmp.toPath(), trustStoreFile().toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** Server side: a certificate for 127.0.0.1 and localhost, signed by the CA. */
    public static SSLContext serverContext() throws IOException {
        HeldCertificate root = ca();
        HeldCertificate server = new HeldCertificate.Builder()
                .signedBy(root)
                .commonName("localhost")
                .addSubjectAlternativeName("127.0.0.1")
                .addSubjectAlternativeName("localhost")
                .duration(7, TimeUnit.DAYS)
                .build();
        return new HandshakeCertificates.Builder()
                .heldCertificate(server, root.certificate())
                .build()
                .sslContext();
    }

    /** Makes this JVM trust the stand-in: the standard javax.net.ssl.trustStore settings. */
    public static void trustItsCertificate() throws IOException {
        ca();
        System.setProperty("javax.net.ssl.trustStore", trustStoreFile().getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", TRUST_STORE_PASSWORD);
    }
}
