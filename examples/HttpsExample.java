/*
 * Takes the target URL from the first argument, swaps in the custom socket factory before anything
 * connects, then reads the handshake results and closes the connection.
 */
import com.alnenor.droid.rest.CustomSSLSocketFactory;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

// Opens an HTTPS URL through CustomSSLSocketFactory and prints the response code and the negotiated cipher suite.
// Run: java -cp target/classes examples/HttpsExample.java https://localhost:8443/
public class HttpsExample {
    public static void main(String[] args) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(args[0]).openConnection();
        // This must precede getResponseCode, which opens the connection and runs the handshake
        // with whichever factory is set.
        connection.setSSLSocketFactory(new CustomSSLSocketFactory());
        System.out.println("Response code: " + connection.getResponseCode());
        // This is only valid once connected, so it follows getResponseCode.
        System.out.println("Cipher suite: " + connection.getCipherSuite());
        connection.disconnect();
    }
}
