/**
 * Table of objects keyed by int. Keys inside the configured range map
 * directly to slots; other keys are kept in growable key lists.
 */
public final class Context {

	/**
	 * Mode 1 indexes the range by the key's high 16 bits. Mode 2 uses the low 16 bits minus
	 * rangeStart. Mode 3 tries the range and then the dense key list.
	 */
	private int mode;
	int rangeSize = 0;
	private int rangeStart = 0;
	SlotTable rangeValues = null;
	private int size = 0;
	private int[] denseKeys = null;
	private SlotTable denseValues = null;
	private int sparseSize = 0;
	private int[] sparseKeys = null;
	private SlotTable sparseValues = null;
	private int matchKind;
	private int matchIndex;
	public Context overflow = null;

	/**
	 * Constructs a table in mode 3 without a direct range.
	 */
	public Context() {
		this(3, 0, 0, 0);
	}
	
	/**
	 * Constructs a table with the specified mode.
	 *
	 * @param v_mode	1 or 2 for range-only lookup, 3 for range plus key lists.
	 * @param v_rangeSize	Number of directly mapped slots, 0 for none.
	 * @param v_rangeStart	First key of the directly mapped range.
	 * @param v_sparseCapacity	Initial capacity of the sparse key list, 0 for 10.
	 */
	public Context(int v_mode, int v_rangeSize, int v_rangeStart, int v_sparseCapacity) {
		mode = v_mode;
		size = 0;
		sparseSize = 0;
		rangeSize = v_rangeSize;
		rangeStart = v_rangeStart;
		
		int v_sparseCap = (v_sparseCapacity == 0) ? 10 : v_sparseCapacity;
		
		switch (mode) {
			case 1: {
			} break;
			
			case 2: {
			} break;
			
			case 3: {
				// Only mode 3 allocates key lists, so put on a non-range key and putSparse need
				// mode 3.
				denseKeys = new int[10];
				sparseKeys = new int[v_sparseCap];
				denseValues = new SlotTable(10);
				sparseValues = new SlotTable(v_sparseCap);
			} break;
		}
		
		// rangeValues stays null when rangeSize is 0, so modes 1 and 2 need a nonzero range.
		if (rangeSize != 0) {
			rangeValues = new SlotTable(rangeSize);
		}
	}
	
	/**
	 * Grows by 10 slots at a time, keeping keys and values at the same capacity.
	 */
	private void grow(boolean isSparse) {
		if (isSparse) {
			int v_oldLength = sparseKeys.length;
			int[] v_oldKeys = sparseKeys;
			sparseKeys = new int[v_oldLength + 10];
			System.arraycopy(v_oldKeys, 0, sparseKeys, 0, v_oldLength);
			sparseValues.ensureCapacity(v_oldLength + 10);
		} else {
			int v_oldLength = denseKeys.length;
			int[] v_oldKeys = denseKeys;
			denseKeys = new int[v_oldLength + 10];
			System.arraycopy(v_oldKeys, 0, denseKeys, 0, v_oldLength);
			denseValues.ensureCapacity(v_oldLength + 10);
		}
	}
	
	private boolean findKey(int v_key) {
		// Only the low 16 bits decide range membership, while the dense list compares full keys.
		// With range start 0 and size 10, key 0x10005 maps to slot 5.
		int v_normalizedKey = v_key & 0xFFFF;
		
		if (rangeSize != 0 && v_normalizedKey >= rangeStart && v_normalizedKey < rangeStart + rangeSize) {
			matchIndex = v_normalizedKey - rangeStart;
			matchKind = 0;
			return true;
		}
		
		for (int i = 0; i < size; i++) {
			if (denseKeys[i] == v_key) {
				matchIndex = i;
				matchKind = 1;
				return true;
			}
		}
		
		return false;
	}
	
	private boolean findSparse(int v_key) {
		for (int i = 0; i < sparseSize; i++) {
			if (sparseKeys[i] == v_key) {
				matchIndex = i;
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Stores a value under the specified key. A {@link Ref} value stores its
	 * offsets instead of an object.
	 *
	 * @param v_key	The key.
	 * @param v_value The value.
	 */
	public final void put(int v_key, Object v_value) {
		int v_type = 0;
		int v_extra = 0;

		if (v_value instanceof Ref) {
			v_type = ((Ref)v_value).type;
			v_extra = ((Ref)v_value).extra;
			v_value = null;
		}

		switch (mode) {
			case 1: {
				// The high 16 bits index the range directly, with no bounds check here.
				rangeValues.setSlotWithObject(v_key >> 16, v_type, v_extra, v_value);
			} break;
			
			case 2: {
				rangeValues.setSlotWithObject((v_key & 0xFFFF) - rangeStart, v_type, v_extra, v_value);
			} break;
			
			case 3: {
				if (findKey(v_key)) {
					if (matchKind == 0) {
						rangeValues.setSlotWithObject(matchIndex, v_type, v_extra, v_value);
					} else {
						denseValues.setSlotWithObject(matchIndex, v_type, v_extra, v_value);
					}
				} else {
					denseKeys[size] = v_key;
					denseValues.setSlotWithObject(size, v_type, v_extra, v_value);
					size += 1;
					
					// The list grows as soon as it is full, so the next insert always has a free
					// slot.
					if (size == denseKeys.length) {
						grow(false);
					}
				}
			} break;
		}
	}

	/**
	 * Returns the value stored under the specified key.
	 * 
	 * @param v_key	The key.
	 * @return The value, or null if neither this table nor the overflow table has the key.
	 */
	public final Object get(int v_key) {
		switch (mode) {
			case 1: {
				return rangeValues.getObject(v_key >> 16);
			}
			
			case 2: {
				return rangeValues.getObject((v_key & 0xFFFF) - rangeStart);
			}
			
			case 3: {
				if (findKey(v_key)) {
					if (matchKind == 0) {
						return rangeValues.getObject(matchIndex);
					}
					
					return denseValues.getObject(matchIndex);
				} else {
					if (overflow == null) {
						return null;
					}
					
					// The overflow table is consulted only for keys missing here, and it may chain
					// further.
					return ((Context)overflow).get(v_key);
				}
			}
		}
		
		return null;
	}
	
	
	public final void putSparse(int v_key, Object v_value, boolean v_unsorted) {
		int v_type = 0;
		int v_extra = 0;

		if (v_value instanceof Ref) {
			v_type = ((Ref)v_value).type;
			v_extra = ((Ref)v_value).extra;
			v_value = null;
		}

		// With v_unsorted, the key is appended without a lookup. Duplicates can then exist, and
		// lookups find the earliest one.
		if (v_unsorted || !findSparse(v_key)) {
			sparseKeys[sparseSize] = v_key;
			sparseValues.setSlotWithObject(sparseSize, v_type, v_extra, v_value);
			sparseSize += 1;
			
			if (sparseSize == sparseKeys.length) {
				grow(true);
			}
		} else {
			sparseValues.setSlotWithObject(matchIndex, v_type, v_extra, v_value);
		}
	}
	

	public final Object getSparse(int v_key) {
		if (findSparse(v_key)) {
			return sparseValues.getObject(matchIndex);
		}
		
		if (overflow == null) {
			return null;
		} else {
			return ((Context)overflow).getSparse(v_key);
		}
	}

	/**
	 * The whole range counts toward size, whether or not its slots were set.
	 */
	public final int size() {
		return rangeSize + size + sparseSize;
	}
}
