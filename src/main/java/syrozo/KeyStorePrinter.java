package syrozo;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Opens one keystore (JKS or PKCS12) and describes the certificate of each of its entries.
 */
public class KeyStorePrinter {

    private final List<String> certificateLines = new ArrayList<>();

    public KeyStorePrinter(String keyStorePath, char[] password) throws IOException, CertificateException, NoSuchAlgorithmException {
        try {
            // The type is told from the file itself.
            KeyStore keyStore = KeyStore.getInstance(new File(keyStorePath), password);
            for (String alias : Collections.list(keyStore.aliases())) {
                certificateLines.add("Alias: " + alias);
                // An entry with no certificate, such as a secret key, is listed by its alias alone.
                Certificate certificate = keyStore.getCertificate(alias);
                if (certificate instanceof X509Certificate) {
                    X509Certificate x509 = (X509Certificate) certificate;
                    certificateLines.add("    Subject: " + x509.getSubjectX500Principal());
                    certificateLines.add("    Issuer: " + x509.getIssuerX500Principal());
                    certificateLines.add("    Serial number: " + x509.getSerialNumber().toString(16));
                    certificateLines.add("    Not before: " + x509.getNotBefore());
                    certificateLines.add("    Not after: " + x509.getNotAfter());
                }
            }
        } catch (KeyStoreException e) {
            certificateLines.add("Cannot read keystore: " + e.getMessage());
        }
    }

    public List<String> getCertificateLines() {
        return certificateLines;
    }
}
