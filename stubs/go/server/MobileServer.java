/*
 * Native calls reach the static methods by reference number: register stores each new config map
 * or server in one shared map under the next number, and lookup finds it again by that number.
 * newMobileServer copies the config map, so setConfig calls made afterwards leave that server
 * unchanged. The server's constructor writes a new EC key and certificate when generation is on
 * and the stored pair is missing or has no more than the buffer minutes left. start builds a TLS
 * context from the two PEM files and blocks its caller until close; if close comes first, start
 * returns without serving. The CSRF token is made from 32 random bytes when the Delegate holds
 * none, and is stored there.
 */
package go.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import native_.Delegate;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Stand-in for the Go mobile server that gomobile binds as server.* and native_.* (the Go library
 * can't be had). libgojni (stubs/native/gojni.c) hands the native calls of server.Config,
 * server.Server and server.Server_ to the static methods below, which keep each native-side
 * object under its reference number.
 *
 * From its Config the server keeps a self-signed certificate for the session domains in Config.dir,
 * serves the files under Config.dir over HTTPS on mobileServerAddr until closed, and keeps a CSRF
 * token through the Config's Delegate.
 */
public final class MobileServer {
    private static final String CSRF_TOKEN_KEY = "mobile_server_csrf_token";
    private static final long MINUTE = 60_000L;

    private static final Map<Integer, Object> objects = new HashMap<>();
    private static int lastRefnum = 0;

    private final Path root;
    private final File keyFile;
    private final File certificateFile;
    private final String address;
    private final Delegate delegate;
    private final CountDownLatch closed = new CountDownLatch(1);
    private final Object tokenLock = new Object();
    private HttpsServer https;

    private static synchronized int register(Object object) {
        objects.put(++lastRefnum, object);
        return lastRefnum;
    }

    private static synchronized Object lookup(int refnum) {
        return objects.get(refnum);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> config(int refnum) {
        return (Map<String, Object>) lookup(refnum);
    }

    private static MobileServer server(int refnum) {
        return (MobileServer) lookup(refnum);
    }

    static int newConfig() {
        return register(new HashMap<String, Object>());
    }

    static synchronized void setConfig(int refnum, String name, Object value) {
        config(refnum).put(name, value);
    }

    static int newMobileServer(int configRefnum) throws Exception {
        Map<String, Object> config;
        synchronized (MobileServer.class) {
            config = new HashMap<>(config(configRefnum));
        }
        return register(new MobileServer(config));
    }

    static String certificatePath(int refnum) {
        return server(refnum).certificateFile.getAbsolutePath();
    }

    static String csrfToken(int refnum) throws Exception {
        return server(refnum).csrfToken();
    }

    static void start(int refnum) throws Exception {
        server(refnum).start();
    }

    static void close(int refnum) {
        server(refnum).close();
    }

    private MobileServer(Map<String, Object> config) throws Exception {
        File dir = new File((String) config.get("Dir"));
        root = dir.toPath().toAbsolutePath().normalize();
        keyFile = new File(dir, (String) config.get("MobileServerKeyPath"));
        certificateFile = new File(dir, (String) config.get("MobileServerCertPath"));
        address = (String) config.get("MobileServerAddr");
        delegate = (Delegate) config.get("Delegate");
        long bufferMinutes = (Long) config.get("MobileServerCertNotAfterBufferMinutes");
        if (Boolean.TRUE.equals(config.get("MobileServerCertGenerate")) && !certificateLasts(bufferMinutes)) {
            generateCertificate((String) config.get("MobileServerSessionDomains"), (Long) config.get("MobileServerCertValidForMinutes"));
        }
    }

    /**
     * True while key and certificate exist and more than bufferMinutes of the certificate remain.
     */
    private boolean certificateLasts(long bufferMinutes) throws Exception {
        if (!keyFile.isFile() || !certificateFile.isFile()) {
            return false;
        }
        Date notAfter = readCertificate().getNotAfter();
        return notAfter.getTime() - System.currentTimeMillis() > bufferMinutes * MINUTE;
    }

    private void generateCertificate(String sessionDomains, long validForMinutes) throws Exception {
        String[] domains = sessionDomains.split(",");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair pair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=" + domains[0].trim());
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name,
                new BigInteger(64, new SecureRandom()), new Date(now), new Date(now + validForMinutes * MINUTE),
                name, pair.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(Arrays.stream(domains)
                .map(domain -> new GeneralName(GeneralName.dNSName, domain.trim())).toArray(GeneralName[]::new)));
        byte[] certificate = builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(pair.getPrivate())).getEncoded();
        keyFile.getParentFile().mkdirs();
        certificateFile.getParentFile().mkdirs();
        Files.writeString(keyFile.toPath(), pem("PRIVATE KEY", pair.getPrivate().getEncoded()));
        Files.writeString(certificateFile.toPath(), pem("CERTIFICATE", certificate));
    }

    private static String pem(String type, byte[] der) {
        String body = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(der);
        return "-----BEGIN " + type + "-----\n" + body + "\n-----END " + type + "-----\n";
    }

    private static byte[] pemBody(File file) throws IOException {
        String text = Files.readString(file.toPath()).replaceAll("-----[A-Z ]+-----", "");
        return Base64.getMimeDecoder().decode(text);
    }

    private X509Certificate readCertificate() throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new java.io.ByteArrayInputStream(pemBody(certificateFile)));
    }

    private String csrfToken() throws Exception {
        synchronized (tokenLock) {
            String token = delegate.getKV(CSRF_TOKEN_KEY);
            if (token == null) {
                byte[] bytes = new byte[32];
                new SecureRandom().nextBytes(bytes);
                token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
                delegate.setKV(CSRF_TOKEN_KEY, token);
            }
            return token;
        }
    }

    /**
     * Serves until close. An address without host (":PORT") means this machine.
     */
    private void start() throws Exception {
        int colon = address.lastIndexOf(':');
        String host = address.substring(0, colon);
        int port = Integer.parseInt(address.substring(colon + 1));
        InetSocketAddress socketAddress = host.isEmpty()
                ? new InetSocketAddress(InetAddress.getLoopbackAddress(), port)
                : new InetSocketAddress(host, port);

        char[] password = new char[0];
        PrivateKey key = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(pemBody(keyFile)));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("server", key, password, new Certificate[]{readCertificate()});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(socketAddress, 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::serve);
        synchronized (this) {
            if (closed.getCount() == 0) {
                return;
            }
            server.start();
            https = server;
        }
        closed.await();
    }

    private synchronized void close() {
        if (https != null) {
            https.stop(0);
            https = null;
        }
        closed.countDown();
    }

    /**
     * A file under Config.dir, a folder's index.html, or 404; the private key is never served.
     */
    private void serve(HttpExchange exchange) throws IOException {
        Path path = root.resolve(exchange.getRequestURI().getPath().replaceFirst("^/+", "")).normalize();
        if (Files.isDirectory(path)) {
            path = path.resolve("index.html");
        }
        try (OutputStream body = exchange.getResponseBody()) {
            if (!path.startsWith(root) || !Files.isRegularFile(path) || path.equals(keyFile.toPath().toAbsolutePath().normalize())) {
                byte[] notFound = "404 page not found\n".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
                exchange.sendResponseHeaders(404, notFound.length);
                body.write(notFound);
                return;
            }
            String type = URLConnection.guessContentTypeFromName(path.getFileName().toString());
            exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
            exchange.sendResponseHeaders(200, Files.size(path));
            Files.copy(path, body);
        }
    }
}
