package com.norvenia.photolab.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Wraps a socket factory and limits every SSL socket it creates to TLSv1.2 only. Cipher suites are
 * passed through from the delegate unchanged.
 */
public class OkHttpUtils$Tls12SocketFactory extends SSLSocketFactory {
    private static final String[] TLS12_PROTOCOLS;
    final SSLSocketFactory delegate;

    static {
        // One array is shared by every socket this factory creates.
        String[] protocols = new String[1];
        protocols[0] = "TLSv1.2";
        TLS12_PROTOCOLS = protocols;
    }

    public OkHttpUtils$Tls12SocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    @Override // javax.net.ssl.SSLSocketFactory
    public String[] getDefaultCipherSuites() {
        return this.delegate.getDefaultCipherSuites();
    }

    @Override // javax.net.ssl.SSLSocketFactory
    public String[] getSupportedCipherSuites() {
        return this.delegate.getSupportedCipherSuites();
    }

    @Override // javax.net.ssl.SSLSocketFactory
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // A layered socket on top of the existing socket s is restricted in the same way.
        return enableTls12Socket(this.delegate.createSocket(s, host, port, autoClose));
    }

    @Override // javax.net.SocketFactory
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls12Socket(this.delegate.createSocket(host, port));
    }

    @Override // javax.net.SocketFactory
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls12Socket(this.delegate.createSocket(host, port, localHost, localPort));
    }

    @Override // javax.net.SocketFactory
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls12Socket(this.delegate.createSocket(host, port));
    }

    @Override // javax.net.SocketFactory
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls12Socket(this.delegate.createSocket(address, port, localAddress, localPort));
    }

    private static Socket enableTls12Socket(Socket socket) {
        // Sockets that are not SSLSockets are returned untouched.
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(TLS12_PROTOCOLS);
        }
        return socket;
    }
}
