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

@RunWith(RobolectricTestRunner.class)
public class CustomSSLSocketFactoryTest {

    @Test
    public void enablesEveryListedSuiteTheSocketSupportsAndDropsARejectedOne() throws Exception {
        CustomSSLSocketFactory factory = new CustomSSLSocketFactory();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket plain = new Socket(server.getInetAddress(), server.getLocalPort());
             SSLSocket socket = (SSLSocket) factory.createSocket(plain, "localhost", server.getLocalPort(), true)) {
            List<String> supported = Arrays.asList(socket.getSupportedCipherSuites());
            List<String> enabled = Arrays.asList(socket.getEnabledCipherSuites());
            for (String suite : factory.getCipherSuites()) {
                if (supported.contains(suite)) {
                    assertTrue(suite, enabled.contains(suite));
                }
            }
            assertFalse(supported.contains("TLS_PSK_WITH_RC4_128_SHA"));
            assertFalse(enabled.contains("TLS_PSK_WITH_RC4_128_SHA"));
        }
    }
}
