/*
 * Defines render states as fixed instances, each with a display text and a numeric code, and maps
 * either one back to its instance. Each constructor call appends the new instance to a shared
 * static list, which both parse methods scan in declaration order, throwing
 * IllegalArgumentException when nothing matches.
 */
package com.norbevia.mobile.database;

import java.util.ArrayList;
import java.util.List;

public class RenderState {

	/**
	 * Must be declared before the constants, because static initialisers run top to bottom and
	 * each constructor adds to this list.
	 */
	private static final List states = new ArrayList();

	public static final RenderState PENDING = new RenderState(states, "PENDING", 3);
	public static final RenderState CANCELLED = new RenderState(states, "CANCELLED", 9);
	public static final RenderState DELETED = new RenderState(states, "DELETED", 10);
	public static final RenderState INPROGRESS = new RenderState(states, "IN PROGRESS", 1);
	public static final RenderState AVAILABLE = new RenderState(states, "AVAILABLE", 15);
	public static final RenderState PROMPTING = new RenderState(states, "PROMPTING", 16);
	/**
	 * Its description is COMPLETED, so parse("COMPLETE") throws even though the constant is named
	 * COMPLETE.
	 */
	public static final RenderState COMPLETE = new RenderState(states, "COMPLETED", 2);
	public static final RenderState ERROR = new RenderState(states, "ERROR", 99);

	private final String desc;
	private final int code;

	private RenderState(List states, String _desc, int _code) {
		this.desc = _desc;
		this.code = _code;
		states.add(this);
	}

	public int getCode() {
		return code;
	}

	@Override
	public String toString() {
		return desc;
	}

	public static RenderState parse(int code) {
		for (int i = 0; i < states.size(); i++) {
			RenderState s = (RenderState) states.get(i);
			if (s.getCode() == code)
				return s;
		}
		throw new IllegalArgumentException("Not a valid code: " + code);
	}

	public static RenderState parse(String desc) {
		for (int i = 0; i < states.size(); i++) {
			RenderState s = (RenderState) states.get(i);
			if (s.desc.equals(desc))
				return s;
		}
		throw new IllegalArgumentException("Status " + desc + " not valid.");
	}
}
