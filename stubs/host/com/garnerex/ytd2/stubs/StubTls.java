// Stand-in for the outside hosts' TLS certificates: one self-signed certificate naming every stand-in host,
// made once with the JDK's keytool, and the SSL contexts the server (to present it) and the JVM (to trust it) use.
// The contexts come from the provider that SSLContext.getInstance("TLS") would pick at the moment of use: under
// Robolectric that is Conscrypt, and the JDK's own TLS then breaks (its EC setup asks Conscrypt for binary curves).
package com.garnerex.ytd2.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

final class StubTls {
    static final String PASSWORD = "changeit";
    private static final String ALIAS = "stand-in-hosts";

    final File keyStoreFile;
    final File trustStoreFile;
    private final KeyManager[] keyManagers;
    private final TrustManager[] trustManagers;
    /** provider name -> {server context, client context} */
    private final Map<String, SSLContext[]> contexts = new HashMap<>();

    /** Makes (or reuses) dir/server.p12 and dir/truststore.p12 for the given host names. */
    StubTls(File dir, List<String> hosts) throws IOException, GeneralSecurityException {
        dir.mkdirs();
        keyStoreFile = new File(dir, "server.p12");
        trustStoreFile = new File(dir, "truststore.p12");
        if (!keyStoreFile.isFile() || !coversHosts(load(keyStoreFile), hosts)) {
            generate(hosts);
        }
        KeyStore keys = load(keyStoreFile);
        writeTrustStore((X509Certificate) keys.getCertificate(ALIAS));

        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, PASSWORD.toCharArray());
        keyManagers = kmf.getKeyManagers();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        tmf.init(load(trustStoreFile));
        trustManagers = tmf.getTrustManagers();
    }

    /** Presents the stand-in certificate. */
    SSLContext serverContext() throws GeneralSecurityException {
        return contexts()[0];
    }

    /** Trusts the stand-in certificate only. */
    SSLContext clientContext() throws GeneralSecurityException {
        return contexts()[1];
    }

    private synchronized SSLContext[] contexts() throws GeneralSecurityException {
        // The provider is looked up on every call, not once at construction, so a provider
        // installed later gets contexts of its own.
        Provider provider = Security.getProviders("SSLContext.TLS")[0];
        SSLContext[] pair = contexts.get(provider.getName());
        if (pair == null) {
            pair = new SSLContext[] {SSLContext.getInstance("TLS", provider), SSLContext.getInstance("TLS", provider)};
            pair[0].init(keyManagers, null, null);
            pair[1].init(null, trustManagers, null);
            contexts.put(provider.getName(), pair);
        }
        return pair;
    }

    /**
     * Makes this JVM trust the stand-in certificate: the javax.net.ssl.trustStore properties (read by every
     * TrustManagerFactory initialised with the default key store, which is what OkHttp does for each new client,
     * and by a default SSLContext made after this) and HttpsURLConnection's default socket factory.
     */
    void trustInThisJvm() {
        System.setProperty("javax.net.ssl.trustStore", trustStoreFile.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        HttpsURLConnection.setDefaultSSLSocketFactory(new ClientSocketFactory());
    }

    /** Sockets from clientContext() of the moment. */
    private final class ClientSocketFactory extends SSLSocketFactory {
        private SSLSocketFactory current() throws IOException {
            try {
                return clientContext().getSocketFactory();
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }

        @Override
        public String[] getDefaultCipherSuites() {
            try {
                return current().getDefaultCipherSuites();
            } catch (IOException e) {
                return new String[0];
            }
        }

        @Override
        public String[] getSupportedCipherSuites() {
            try {
                return current().getSupportedCipherSuites();
            } catch (IOException e) {
                return new String[0];
            }
        }

        @Override
        public Socket createSocket() throws IOException {
            return current().createSocket();
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            return current().createSocket(s, host, port, autoClose);
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return current().createSocket(host, port);
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return current().createSocket(host, port, localHost, localPort);
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return current().createSocket(host, port);
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return current().createSocket(address, port, localAddress, localPort);
        }
    }

    private void generate(List<String> hosts) throws IOException {
        StringBuilder san = new StringBuilder("SAN=");
        for (int i = 0; i < hosts.size(); i++) {
            san.append(i == 0 ? "" : ",").append("dns:").append(hosts.get(i));
        }
        // The keystore is written to a temp file named by pid and then moved atomically, so a
        // reader of server.p12 sees either the old store or the whole new one.
        File tmp = new File(keyStoreFile.getParentFile(), "server-" + ProcessHandle.current().pid() + ".p12.tmp");
        tmp.delete();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        List<String> cmd = List.of(keytool, "-genkeypair", "-keystore", tmp.getAbsolutePath(), "-storetype", "PKCS12",
                "-storepass", PASSWORD, "-keypass", PASSWORD, "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=Stand-in hosts, O=ytd2 tests", "-ext", san.toString());
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        try {
            if (p.waitFor() != 0 || !tmp.isFile()) throw new IOException("keytool failed: " + out);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while running keytool", e);
        }
        Files.move(tmp.toPath(), keyStoreFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private void writeTrustStore(X509Certificate cert) throws IOException, GeneralSecurityException {
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry(ALIAS, cert);
        File tmp = new File(trustStoreFile.getParentFile(), "truststore-" + ProcessHandle.current().pid() + ".p12.tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            trust.store(out, PASSWORD.toCharArray());
        }
        Files.move(tmp.toPath(), trustStoreFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private static KeyStore load(File file) throws IOException, GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        return ks;
    }

    private static boolean coversHosts(KeyStore ks, List<String> hosts) throws GeneralSecurityException {
        X509Certificate cert = (X509Certificate) ks.getCertificate(ALIAS);
        if (cert == null) return false;
        try {
            cert.checkValidity();
        } catch (GeneralSecurityException e) {
            return false;
        }
        List<String> names = new ArrayList<>();
        Collection<List<?>> sans = cert.getSubjectAlternativeNames();
        // Index 1 of each SAN entry holds the name. The certificate may list names beyond hosts
        // and still be reused.
        if (sans != null) for (List<?> san : sans) names.add(String.valueOf(san.get(1)));
        return names.containsAll(hosts);
    }
}
