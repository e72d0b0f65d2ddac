/*
 * Bundles one render status entry, made of an ID, its RenderState, a time and a comment, all set
 * once in the constructor and exposed only through getters.
 */
package com.norbevia.mobile.database;

import java.util.Date;

public class RenderStatus {

	private final long id;
	private final RenderState state;
	private final Date time;
	private final String comment;

	public RenderStatus(long id, RenderState state, Date time, String comment) {
		this.id = id;
		this.state = state;
		this.time = time;
		this.comment = comment;
	}

	public final long getId() {
		return id;
	}

	public final String getComment() {
		return comment;
	}

	public final RenderState getState() {
		return state;
	}

	public final Date getTime() {
		return time;
	}

}
