package com.elnelor.common;

/** Track if an array of strings has been written to before clearing it out again */
class DirtyStringArray {
	String[] values;
	boolean dirty = false;
		
	DirtyStringArray() {
		
	}
		
	DirtyStringArray (int size) {
		values = new String[size];
	}
		
		
	/** Only clear if has been written to */
	void clear() {
		if (!dirty) {
			return;
		}
		dirty = false;
		for (int i = 0; i < values.length; i++){
			values[i] = null;
		}
	}
		
		
	/**
	 * Any set, even of null, makes the next clear wipe every slot.
	 */
	void set(int x, String value) {
		values[x] = value;
		dirty = true;
	}
}
