package com.norbevia.mobile.server.apns;

import com.norbevia.mobile.common.CMException;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * APNSSocket Interface
 * 
 * IAPNSSocket declares a generic interface for all socket types
 * that need to implement connect/close connection to a
 * Notification server, sending and receiving data.
 * 
 *
 */

public interface IAPNSSocket 
{
	/**
	 * Create a socket connection to the provided IP
	 * that points to the push notification server
	 * 
	 * @param notificationServerIP	IP address to connect to 
	 * @param portNumber	Port to connect to
	 * @throws CMException	Exception thrown when connection fails
	 */
	void connect( String notificationServerIP, int portNumber ) throws CMException;
	
	/**
	 * Close the connection between the client and server sockets
	 */
	void close();
	
	/**
	 * Get route of information from server socket to client socket
	 * 
	 * @return 			InputStream containing data from server socket
	 * @throws CMException	Throws this exception if the server socket input stream cannot be acquired
	 */
	InputStream getInputStream() throws CMException;
	
	/**
	 * Get the route to the output from client socket to server socket
	 * 
	 * @return 			OutputStream used to write to the server socket
	 * @throws CMException	Throws this exception if the client socket output stream cannot be acquired
	 */
	OutputStream getOutputStream() throws CMException;
	
	/**
	 * Socket connected check
	 * 
	 * @return			Boolean whether or not socket is connected
	 */
	boolean isConnected();
}
