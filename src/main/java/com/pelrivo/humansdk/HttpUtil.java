/*
 * Opens HTTP connections for the SDK and, on Android API 16 to 19, makes HTTPS ones offer TLS 1.1
 * and 1.2. getSecureConnection opens the connection from the URL. For HTTPS on those levels it
 * also installs a TLSSocketFactory. That factory creates every socket through a default TLS
 * context and then limits the socket's enabled protocols.
 */
package com.pelrivo.humansdk;

import android.os.Build;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class HttpUtil {
    /**
     * Shared instance used by callers such as Authenticator; it holds no state.
     */
    public static HttpUtil Manager = new HttpUtil();

    public HttpURLConnection getSecureConnection(URL url) throws IOException, NoSuchAlgorithmException, KeyManagementException {

        // Plain http only for the stand-in server that the server_root setting points at.
        HttpURLConnection result = (HttpURLConnection) url.openConnection();
        // Those releases support TLS 1.1 and 1.2 but leave them disabled by default; other levels
        // and plain http connections are returned untouched and not yet connected.
        if (result instanceof HttpsURLConnection && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
                Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {

            ((HttpsURLConnection) result).setSSLSocketFactory(new TLSSocketFactory());
        }
        return result;
    }


    private class TLSSocketFactory extends SSLSocketFactory {

        private SSLSocketFactory internalSSLSocketFactory;

        public TLSSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
            SSLContext context = SSLContext.getInstance("TLS");
            // Null arguments select the platform's default key managers, trust managers and source
            // of randomness.
            context.init(null, null, null);
            internalSSLSocketFactory = context.getSocketFactory();
        }

        /**
         * Null and non-SSL sockets pass through unchanged; for SSL sockets the enabled list
         * becomes exactly TLSv1.1 and TLSv1.2, so TLSv1 is no longer offered.
         */
        private Socket enableTLSOnSocket(Socket socket) {
            if (socket != null && socket instanceof SSLSocket) {
                SSLSocket s = ((SSLSocket) socket);
                s.setEnabledProtocols(new String[] {"TLSv1.1", "TLSv1.2"});
            }
            return socket;
        }

        /**
         * Cipher suite queries are delegated unchanged; only the protocol list is altered.
         */
        @Override public String [] getDefaultCipherSuites() {
            return internalSSLSocketFactory.getDefaultCipherSuites();
        }
        /**
         * Each of the five createSocket overloads delegates to the internal factory and then
         * applies enableTLSOnSocket, so every path gets the same protocol list.
         */
        @Override public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            Socket s = internalSSLSocketFactory.createSocket(socket, host, port, autoClose);
            return enableTLSOnSocket(s);
        }
        @Override public String [] getSupportedCipherSuites() {
            return internalSSLSocketFactory.getSupportedCipherSuites();
        }
        @Override public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
            Socket s = internalSSLSocketFactory.createSocket(host, port);
            return enableTLSOnSocket(s);
        }
        @Override public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
            Socket s = internalSSLSocketFactory.createSocket(host, port, localHost, localPort);
            return enableTLSOnSocket(s);
        }
        @Override public Socket createSocket(InetAddress host, int port) throws IOException {
            Socket s = internalSSLSocketFactory.createSocket(host, port);
            return enableTLSOnSocket(s);
        }
        @Override public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            Socket s = internalSSLSocketFactory.createSocket(address, port, localAddress, localPort);
            return enableTLSOnSocket(s);
        }
    }
}
