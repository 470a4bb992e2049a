/*
 * Creates SSL sockets from a context that has no key or trust managers of its own, then limits
 * each socket's enabled cipher suites to a fixed list. Every createSocket overload asks the
 * wrapped factory for a socket and passes it through configCipherSuites, which applies the set
 * built by getCipherSuites. A new set is built on each call, so sockets share no suite state. init
 * must complete before any socket is made, because every overload reads the factory field that
 * init sets.
 */
package com.alnenor.droid.rest;

import com.alnenor.droid.util.L;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class CustomSSLSocketFactory extends SSLSocketFactory {

    SSLContext context;
    SSLSocketFactory factory;
    String type;

    /**
     * Exceptions from init are printed and swallowed, so a constructed instance can still have
     * null context and factory fields.
     */
    public CustomSSLSocketFactory() {
        try {
            init();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    void init() throws KeyManagementException, NoSuchAlgorithmException {
        // "SSL" is the protocol name for the platform's SSLContext lookup; a
        // NoSuchAlgorithmException here propagates out of init.
        context = SSLContext.getInstance("SSL");
        // null trust managers: the platform's default certificate validation is used
        context.init(null, null, new SecureRandom());

        // The wrapped factory creates every socket; it is taken only after context.init has
        // returned.
        factory = context.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // Both the default and the supported lists report the filtered set from getCipherSuites,
        // not the wrapped factory's lists, so callers see the names the sockets are configured
        // with; the order comes from a HashSet and is not fixed.
        return getCipherSuites().toArray(new String[0]);
    }

    @Override
    public String[] getSupportedCipherSuites() {
        // Same content as getDefaultCipherSuites, as a new array on each call.
        return getCipherSuites().toArray(new String[0]);
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers SSL over the already connected socket s; with autoClose true, closing the
        // returned socket also closes s.
        return configCipherSuites(factory.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        // The remaining overloads differ only in how the target and local addresses are given, and
        // each result goes through the same suite setup.
        return configCipherSuites(factory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
            throws IOException, UnknownHostException {
        return configCipherSuites(factory.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return configCipherSuites(factory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return configCipherSuites(factory.createSocket(address, port, localAddress, localPort));
    }

    /**
     * Builds a fresh HashSet on each call, so callers such as configCipherSuites can remove
     * entries freely; iteration order, and so array order, is unspecified.
     */
    Set<String> getCipherSuites() {
        Set<String> suites = new HashSet<>();
        // Names are listed whether or not the platform supports them; configCipherSuites prunes
        // any the socket rejects.
        suites.add("SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA");
        suites.add("SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA");
        suites.add("SSL_DHE_DSS_WITH_DES_CBC_SHA");
        suites.add("SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA");
        suites.add("SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA");
        suites.add("SSL_DHE_RSA_WITH_DES_CBC_SHA");
        suites.add("SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA");
        suites.add("SSL_DH_anon_EXPORT_WITH_RC4_40_MD5");
        suites.add("SSL_DH_anon_WITH_3DES_EDE_CBC_SHA");
        suites.add("SSL_DH_anon_WITH_DES_CBC_SHA");
        suites.add("SSL_DH_anon_WITH_RC4_128_MD5");
        suites.add("SSL_RSA_EXPORT_WITH_DES40_CBC_SHA");
        suites.add("SSL_RSA_EXPORT_WITH_RC4_40_MD5");
        suites.add("SSL_RSA_WITH_3DES_EDE_CBC_SHA");
        suites.add("SSL_RSA_WITH_DES_CBC_SHA");
        suites.add("SSL_RSA_WITH_NULL_MD5");
        suites.add("SSL_RSA_WITH_NULL_SHA");
        suites.add("SSL_RSA_WITH_RC4_128_MD5");
        suites.add("SSL_RSA_WITH_RC4_128_SHA");
        suites.add("TLS_DHE_DSS_WITH_AES_128_CBC_SHA");
        suites.add("TLS_DHE_DSS_WITH_AES_128_CBC_SHA256");
        suites.add("TLS_DHE_DSS_WITH_AES_128_GCM_SHA256");
        suites.add("TLS_DHE_DSS_WITH_AES_256_CBC_SHA");
        suites.add("TLS_DHE_DSS_WITH_AES_256_CBC_SHA256");
        suites.add("TLS_DHE_DSS_WITH_AES_256_GCM_SHA384");
        suites.add("TLS_DHE_RSA_WITH_AES_128_CBC_SHA");
        suites.add("TLS_DHE_RSA_WITH_AES_128_CBC_SHA256");
        suites.add("TLS_DHE_RSA_WITH_AES_128_GCM_SHA256");
        suites.add("TLS_DHE_RSA_WITH_AES_256_CBC_SHA");
        suites.add("TLS_DHE_RSA_WITH_AES_256_CBC_SHA256");
        suites.add("TLS_DHE_RSA_WITH_AES_256_GCM_SHA384");
        suites.add("TLS_DH_anon_WITH_AES_128_CBC_SHA");
        suites.add("TLS_DH_anon_WITH_AES_128_CBC_SHA256");
        suites.add("TLS_DH_anon_WITH_AES_128_GCM_SHA256");
        suites.add("TLS_DH_anon_WITH_AES_256_CBC_SHA");
        suites.add("TLS_DH_anon_WITH_AES_256_CBC_SHA256");
        suites.add("TLS_DH_anon_WITH_AES_256_GCM_SHA384");
        suites.add("TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA");
        suites.add("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA");
        suites.add("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256");
        suites.add("TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256");
        suites.add("TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA");
        suites.add("TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384");
        suites.add("TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384");
        suites.add("TLS_ECDHE_ECDSA_WITH_NULL_SHA");
        suites.add("TLS_ECDHE_ECDSA_WITH_RC4_128_SHA");
        suites.add("TLS_ECDHE_PSK_WITH_AES_128_CBC_SHA");
        suites.add("TLS_ECDHE_PSK_WITH_AES_256_CBC_SHA");
        suites.add("TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA");
        suites.add("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA");
        suites.add("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256");
        suites.add("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256");
        suites.add("TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA");
        suites.add("TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384");
        suites.add("TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384");
        suites.add("TLS_ECDHE_RSA_WITH_NULL_SHA");
        suites.add("TLS_ECDHE_RSA_WITH_RC4_128_SHA");
        suites.add("TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA");
        suites.add("TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA");
        suites.add("TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256");
        suites.add("TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256");
        suites.add("TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA");
        suites.add("TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384");
        suites.add("TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384");
        suites.add("TLS_ECDH_ECDSA_WITH_NULL_SHA");
        suites.add("TLS_ECDH_ECDSA_WITH_RC4_128_SHA");
        suites.add("TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA");
        suites.add("TLS_ECDH_RSA_WITH_AES_128_CBC_SHA");
        suites.add("TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256");
        suites.add("TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256");
        suites.add("TLS_ECDH_RSA_WITH_AES_256_CBC_SHA");
        suites.add("TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384");
        suites.add("TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384");
        suites.add("TLS_ECDH_RSA_WITH_NULL_SHA");
        suites.add("TLS_ECDH_RSA_WITH_RC4_128_SHA");
        suites.add("TLS_ECDH_anon_WITH_3DES_EDE_CBC_SHA");
        suites.add("TLS_ECDH_anon_WITH_AES_128_CBC_SHA");
        suites.add("TLS_ECDH_anon_WITH_AES_256_CBC_SHA");
        suites.add("TLS_ECDH_anon_WITH_NULL_SHA");
        suites.add("TLS_ECDH_anon_WITH_RC4_128_SHA");
        suites.add("TLS_EMPTY_RENEGOTIATION_INFO_SCSV");
        suites.add("TLS_FALLBACK_SCSV");
        suites.add("TLS_PSK_WITH_3DES_EDE_CBC_SHA");
        suites.add("TLS_PSK_WITH_AES_128_CBC_SHA");
        suites.add("TLS_PSK_WITH_AES_256_CBC_SHA");
        suites.add("TLS_PSK_WITH_RC4_128_SHA");
        suites.add("TLS_RSA_WITH_AES_128_CBC_SHA");
        suites.add("TLS_RSA_WITH_AES_128_CBC_SHA256");
        suites.add("TLS_RSA_WITH_AES_128_GCM_SHA256");
        suites.add("TLS_RSA_WITH_AES_256_CBC_SHA");
        suites.add("TLS_RSA_WITH_AES_256_CBC_SHA256");
        suites.add("TLS_RSA_WITH_AES_256_GCM_SHA384");
        suites.add("TLS_RSA_WITH_NULL_SHA256");
        // anonymous, NULL, EXPORT, DES and RC4 suites are never enabled
        suites.removeIf(suite -> suite.matches(".*_(anon|NULL|EXPORT|DES|DES40|RC4)_.*"));
        // The filter needs an underscore on both sides of a token: SSL_RSA_WITH_RC4_128_MD5 is
        // dropped for _RC4_ and TLS_RSA_WITH_NULL_SHA256 for _NULL_, but
        // SSL_RSA_WITH_3DES_EDE_CBC_SHA stays because _3DES_ is not _DES_; the PSK suites and both
        // SCSV entries also remain.
        return suites;
    }

    // Drops each suite the socket rejects, one at a time, until the rest is accepted
    Socket configCipherSuites(Socket socket) {
        // Anything that is not an SSLSocket skips all suite handling and is returned by the last
        // line.
        if (socket instanceof SSLSocket) {
            SSLSocket sslsocket = (SSLSocket) socket;
            Set<String> suites = getCipherSuites();
            // Each pass either returns or removes exactly one suite, so the loop runs at most once
            // per suite in the set.
            while (suites.size() > 0) {
                try {
                    // For example, if the socket rejects the set with a message naming
                    // TLS_ECDHE_PSK_WITH_AES_128_CBC_SHA, that name is removed and this call is
                    // retried with the rest.
                    sslsocket.setEnabledCipherSuites(suites.toArray(new String[suites.size()]));
                    return socket;
                } catch (Throwable throwable) {
                    String message = throwable.getMessage();
                    boolean removed = false;
                    for (String cipher : suites) {
                        // The lower-cased message is matched with \b around the name; underscores
                        // and digits are word characters, so tls_rsa_with_aes_128_cbc_sha does not
                        // match inside a message naming tls_rsa_with_aes_128_cbc_sha256, and (?s)
                        // lets the match span line breaks.
                        if (message.toLowerCase(Locale.ENGLISH).matches("(?s).*\\b" + cipher.toLowerCase() + "\\b.*")) {
                            // The break right after this removal stops the for-each from advancing
                            // its iterator over the changed set, which would throw
                            // ConcurrentModificationException.
                            suites.remove(cipher);
                            L.p("Cipher suite " + cipher + " has been removed.");
                            removed = true;
                            break;
                        }
                    }
                    // If the message names no suite still in the set, a retry would fail the same
                    // way, so the socket is returned without a successful setEnabledCipherSuites
                    // call.
                    if (!removed) {
                        return socket;
                    }
                }
            }
            // Reached only after every suite has been removed.
            return socket;
        }
        return socket;
    }
}
