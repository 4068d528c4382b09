/*
 * Publishing states whose lowercase names are the string forms shared by toString and fromString.
 */
package com.elrivik.andersen.patternbook.model;

public enum DistributionState {
	DISABLED("disabled"),
	TEST("test"),
	PRODUCTION("production");
	
	private String _name;

	DistributionState(String name) {
		_name = name;
	}

	public String toString() {
		return _name;
	}
	
	/**
	 * Matches ignoring case, so "TEST" gives TEST; null or unknown text throws
	 * IllegalArgumentException.
	 */
	public static DistributionState fromString(String state) {
		if(state == null) {
			throw new IllegalArgumentException("Unknown state");
		}
		else {
			for(DistributionState s: DistributionState.values()) {
				if(state.equalsIgnoreCase(s.toString())) {
					return s;
				}
			}
		}
		throw new IllegalArgumentException("Unknown state");
	}
}
