/*
 * Immutable cache key made of an item id, a command type and a value type. Two keys are equal only
 * when all three ints match, and it serializes with default field handling.
 */
package com.elvivia.sparchef.apicom;

import com.elvivia.util.Cache;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class CacheKey implements Cache.ICacheKey, Serializable {
	private static final long serialVersionUID = 2192748396313062154L;
	public final int id;
	public final int type;
	public final int valueType;
	
	public CacheKey(int id, int type, int valueType) {
		this.id=id;
		this.type=type;
		this.valueType=valueType;
	}

	public boolean equals(final Object o) {
		return (
				o instanceof CacheKey
				&& ((CacheKey)o).id==id
				&& ((CacheKey)o).type==type
				&& ((CacheKey)o).valueType==valueType
		);
	}
	
	public int hashCode() {
		// Puts type from bit 28 up and valueType from bit 26 up, then XORs the id in; a type above
		// 15 loses high bits and a valueType above 3 overlaps type bits, so such keys may share a
		// hash while equals still separates them.
		return ((type<<28) | (valueType<<26))
				^ id;
	}
	
	public String toString() {
		return "("+valueType+")"+":"+id;
	}

	@Override
	public int getValueType() {
		return valueType;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
	}

	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
	}
	
	
}
