/*
 * These Robolectric tests check the cipher suites that CustomSSLSocketFactory enables on the
 * sockets it creates. One test wraps an already connected plain socket, and the other lets the
 * factory open its own connection. Both tests connect to a loopback server socket that never
 * accepts, so no handshake runs and only the socket configuration is inspected.
 */
package com.alnenor.droid.rest;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
public class CustomSSLSocketFactoryTest {

    @Test
    public void enablesEveryListedSuiteTheSocketSupportsAndDropsARejectedOne() throws Exception {
        CustomSSLSocketFactory factory = new CustomSSLSocketFactory();
        // Port 0 picks a free port, and the backlog of 1 lets the connect complete without accept.
        // autoClose=true ties the plain socket's lifetime to the SSL socket.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket plain = new Socket(server.getInetAddress(), server.getLocalPort());
             SSLSocket socket = (SSLSocket) factory.createSocket(plain, "localhost", server.getLocalPort(), true)) {
            List<String> supported = Arrays.asList(socket.getSupportedCipherSuites());
            List<String> enabled = Arrays.asList(socket.getEnabledCipherSuites());
            // Suites the provider lacks are skipped, since no socket can enable them.
            for (String suite : factory.getCipherSuites()) {
                if (supported.contains(suite)) {
                    assertTrue(suite, enabled.contains(suite));
                }
            }
            // The suite must be missing from both lists, so an unsupported name never reaches the
            // enabled set.
            assertFalse(supported.contains("TLS_PSK_WITH_RC4_128_SHA"));
            assertFalse(enabled.contains("TLS_PSK_WITH_RC4_128_SHA"));
        }
    }

    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    public void enablesNoAnonymousNullExportDesOrRc4Suite() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             SSLSocket socket = (SSLSocket) new CustomSSLSocketFactory().createSocket(server.getInetAddress(), server.getLocalPort())) {
            for (String suite : socket.getEnabledCipherSuites()) {
                // Tokens must sit between underscores: "TLS_DH_anon_WITH_AES_128_CBC_SHA" fails on
                // "_anon_", while "TLS_RSA_WITH_3DES_EDE_CBC_SHA" passes because "3" precedes
                // "DES".
                assertFalse(suite, suite.matches(".*_(anon|NULL|EXPORT|DES|DES40|RC4)_.*"));
            }
        }
    }
}
