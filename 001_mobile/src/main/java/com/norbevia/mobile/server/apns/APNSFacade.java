package com.norbevia.mobile.server.apns;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.VM;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * APNS Facade
 * 
 * Sends each notification over its own connection to the push notification server, in the
 * binary simple notification format: command 0, token length, token, payload length, payload
 * (lengths as two-byte big-endian numbers).
 * 
 *
 */
public class APNSFacade implements IAPNSFacade
{
	private static final Class<APNSFacade> CLASS = APNSFacade.class;

	private final IAPNSSocket socket;
	private final String host;
	private final int port;

	public APNSFacade( IAPNSSocket socket, String host, int port )
	{
		this.socket = socket;
		this.host = host;
		this.port = port;
	}

	/**
	 * One socket serves every call, so sends are serialised.
	 */
	@Override
	public synchronized void sendToDevice( String deviceToken, IAPNSPayload payload ) throws CMException
	{
		// The frame is built before connecting, so a bad token fails without opening a connection.
		byte[] frame = buildNotification( deviceToken, payload.toBytes() );
		// Every send opens a new connection, and the finally below closes it even when writing
		// fails.
		socket.connect( host, port );
		try
		{
			OutputStream out = socket.getOutputStream();
			out.write( frame );
			out.flush();
			VM.log( CLASS, 0, "sent push notification of " + frame.length + " bytes to " + host + ":" + port );
		}
		catch( IOException e )
		{
			throw new CMException( 1000, "could not send the push notification to " + host + ":" + port, e );
		}
		finally
		{
			socket.close();
		}
	}

	/**
	 * Example: a 64-digit hex token decodes to 32 bytes. With a 100-byte payload the frame is 1 +
	 * 2 + 32 + 2 + 100 = 137 bytes. A non-hex or odd-length token throws.
	 */
	private static byte[] buildNotification( String deviceToken, byte[] payload ) throws CMException
	{
		byte[] token;
		try
		{
			token = Hex.decodeHex( deviceToken.toCharArray() );
		}
		catch( DecoderException e )
		{
			throw new CMException( 1000, "the device token is not hexadecimal: " + deviceToken, e );
		}
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream frame = new DataOutputStream( bytes );
			frame.writeByte( 0 );
			// writeShort writes the low 16 bits, big-endian.
			frame.writeShort( token.length );
			frame.write( token );
			frame.writeShort( payload.length );
			frame.write( payload );
			frame.flush();
			return bytes.toByteArray();
		}
		catch( IOException e )
		{
			// a byte array stream does not fail
			throw new CMException( 1000, e );
		}
	}
}
