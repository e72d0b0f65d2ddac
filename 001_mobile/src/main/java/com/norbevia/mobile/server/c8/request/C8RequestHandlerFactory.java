/*
 * Maps a command name to a new handler: only "run" is recognised, and any other name gives null.
 */
package com.norbevia.mobile.server.c8.request;

public class C8RequestHandlerFactory {

	public static C8RequestHandler getHandler(String command,
			C8RequestManager manager) {
		if (command.equals("run")) {
			return new RequestRunHandler(manager);
		} else {
			return null;
		}
	}

	public static boolean canHandle(String command) {
		return command.equals("run");
	}

}
