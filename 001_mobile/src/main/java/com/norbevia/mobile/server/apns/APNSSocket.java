/*
 * Holds at most one open connection to the push notification server. connect first closes any
 * earlier socket. It then opens plain TCP when no certificate file is set, or else TLS, taking the
 * client key from the PKCS#12 file and checking the host name. The streams are available only
 * while isConnected holds. close clears the field so the same object can connect again, and
 * connection and stream failures surface as CMException.
 */
package com.norbevia.mobile.server.apns;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.VM;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

/**
 * APNS Socket
 * 
 * Connection to the push notification server: TLS with the client certificate of a PKCS#12 file
 * when one is configured, plain TCP otherwise.
 * 
 *
 */
public class APNSSocket implements IAPNSSocket
{
	private static final Class<APNSSocket> CLASS = APNSSocket.class;

	private final String certificateFile;
	private final String certificatePassword;
	/**
	 * Null until connect succeeds, and again after close.
	 */
	private Socket socket;

	/**
	 * @param certificateFile		PKCS#12 file holding the client certificate and key; null or empty for plain TCP
	 * @param certificatePassword	Password of the PKCS#12 file
	 */
	public APNSSocket( String certificateFile, String certificatePassword )
	{
		this.certificateFile = certificateFile;
		this.certificatePassword = certificatePassword;
	}

	@Override
	public void connect( String notificationServerIP, int portNumber ) throws CMException
	{
		// Closing first means a reconnect never leaves the previous socket open; if the new
		// connection fails, the field stays null.
		close();
		try
		{
			if( certificateFile == null || certificateFile.length() == 0 )
				socket = new Socket( notificationServerIP, portNumber );
			else
			{
				// This createSocket overload connects immediately; the TLS handshake runs on first
				// use of a stream.
				SSLSocket sslSocket = (SSLSocket) createSSLContext().getSocketFactory().createSocket( notificationServerIP, portNumber );
				SSLParameters parameters = sslSocket.getSSLParameters();
				// HTTPS endpoint identification makes the handshake check the server certificate
				// against the host name given to connect.
				parameters.setEndpointIdentificationAlgorithm( "HTTPS" );
				sslSocket.setSSLParameters( parameters );
				socket = sslSocket;
			}
		}
		catch( IOException | GeneralSecurityException e )
		{
			throw new CMException( 1000, "could not connect to the push notification server " + notificationServerIP + ":" + portNumber, e );
		}
	}

	private SSLContext createSSLContext() throws IOException, GeneralSecurityException
	{
		// A null password becomes an empty one, and the same password unlocks both the key store
		// and its private key.
		char[] password = certificatePassword == null ? new char[0] : certificatePassword.toCharArray();
		KeyStore keyStore = KeyStore.getInstance( "PKCS12" );
		InputStream in = new FileInputStream( certificateFile );
		try
		{
			keyStore.load( in, password );
		}
		finally
		{
			// The file stream is closed even when loading fails, for example on a wrong password.
			in.close();
		}
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
		keyManagerFactory.init( keyStore, password );
		SSLContext context = SSLContext.getInstance( "TLS" );
		// Null trust managers and a null random source select the platform default trust store and
		// default random source.
		context.init( keyManagerFactory.getKeyManagers(), null, null );
		return context;
	}

	@Override
	public void close()
	{
		if( socket != null )
		{
			try
			{
				socket.close();
			}
			catch( IOException e )
			{
				// A failed close is only logged; the field is still cleared below, so the object
				// can connect again.
				VM.log( CLASS, 0, "failed to close the push notification connection", e );
			}
			socket = null;
		}
	}

	@Override
	public InputStream getInputStream() throws CMException
	{
		try
		{
			return connectedSocket().getInputStream();
		}
		catch( IOException e )
		{
			throw new CMException( 1000, "could not read from the push notification server", e );
		}
	}

	@Override
	public OutputStream getOutputStream() throws CMException
	{
		try
		{
			return connectedSocket().getOutputStream();
		}
		catch( IOException e )
		{
			throw new CMException( 1000, "could not write to the push notification server", e );
		}
	}

	/**
	 * Throws when connect was never called, after close, or when the socket is no longer
	 * connected.
	 */
	private Socket connectedSocket() throws CMException
	{
		if( !isConnected() )
			throw new CMException( 1000, "not connected to the push notification server" );
		return socket;
	}

	@Override
	public boolean isConnected()
	{
		return socket != null && socket.isConnected() && !socket.isClosed();
	}
}
