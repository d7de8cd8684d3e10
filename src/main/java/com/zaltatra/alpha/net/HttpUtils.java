/*
 * Builds an Apache HttpClient whose pooled connection manager maps "http" to plain sockets and
 * "https" to PlatformSslSocketFactory. For https, connectSocket opens a plain TCP connection, then
 * createLayeredSocket wraps it in TLS from the default SSLSocketFactory, runs the handshake and
 * checks the host name with HttpsURLConnection's default verifier before handing the socket back.
 */
package com.zaltatra.alpha.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

/**
 * The HTTP client that the senders hand to Spring's request factory. Its TLS goes through the
 * platform's socket factory: Android's own legacy org.apache.http.conn.ssl classes hide
 * httpclient's SSLConnectionSocketFactory.
 */
public class HttpUtils {

	/**
	 * Each call builds a new client with its own connection pool.
	 */
	public static HttpClient getNewHttpClient() {
		return HttpClients.custom().setConnectionManager(new PoolingHttpClientConnectionManager(
				RegistryBuilder.<ConnectionSocketFactory> create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory())
						.register("https", new PlatformSslSocketFactory()).build())).build();
	}

	private static class PlatformSslSocketFactory implements LayeredConnectionSocketFactory {

		@Override
		public Socket createSocket(HttpContext context) throws IOException {
			// Returns an unconnected plain socket. TLS is layered on only after connectSocket has
			// connected it.
			return new Socket();
		}

		@Override
		public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host,
				InetSocketAddress remoteAddress, InetSocketAddress localAddress, HttpContext context)
				throws IOException {
			if (localAddress != null) {
				socket.bind(localAddress);
			}
			socket.connect(remoteAddress, connectTimeout);
			// The certificate is checked against the requested host name, not against the resolved
			// address in remoteAddress.
			return createLayeredSocket(socket, host.getHostName(), remoteAddress.getPort(), context);
		}

		@Override
		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context)
				throws IOException {
			// autoClose is true, so closing the TLS socket also closes the plain socket beneath
			// it.
			SSLSocket sslSocket = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
					.createSocket(socket, target, port, true);
			// The handshake must finish first, because the verifier reads the peer certificates
			// from the session it produces.
			sslSocket.startHandshake();
			// On a mismatch the socket is closed so no connection stays open, and the SSLException
			// fails the request.
			if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(target, sslSocket.getSession())) {
				sslSocket.close();
				throw new SSLException("Host name does not match the certificate: " + target);
			}
			return sslSocket;
		}
	}
}
