package com.calvirio.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Utility to extract data from JSON source (usually in string format.)
 * <p>
 * Out of simplicity of implementation, it does not parse into a tree structure
 * and then disposes. Instead, it only locates the start and end index of a key
 * and inline JSON data. Keys that have been looked up are cached together with
 * the location of their values.
 */
public final class AdHocJson {

	/** Enumerates the possible types of a JSON value. */
	public enum ValueType {
		STRING, NUMBER, OBJECT, ARRAY, TRUE, FALSE, NULL
	};

	/**
	 * A special object that represents the {@code null} value in JSON. It is a
	 * singleton; a JSON null is returned as this object, while {@code null} means
	 * that no value was found.
	 */
	public static final Object NULL = new Object() {
		@Override
		public String toString() {
			return "@{JSON_NULL}";
		}
	};

	private AdHocJson() {
	}

	// -----------------------------------
	// Methods to generate JSON objects
	// -----------------------------------

	/**
	 * Generates a JsonObject that maps to the source argument, which is a JSON
	 * object and nothing else.
	 * 
	 * @param source a valid JSON object code.
	 * @return the JsonObject
	 * @throws IllegalArgumentException if the source is not a JSON-formatted object
	 *                                  (trailing white spaces removed.)
	 */
	public static JsonObject toObject(String source) {
		return new JsonObject(source, 0, source.length());
	}

	/**
	 * Generates a JsonObject that maps to a sub-region of the source argument,
	 * corresponding to the location of a JSON object.
	 * 
	 * @param source     the source JSON code.
	 * @param beginIndex the location of the predicted JSON object.
	 * @param endIndex   the end of the JSON code.
	 * @return the JsonObject
	 * @throws IllegalArgumentException if the JSON object cannot be detected at the
	 *                                  begin index (trailing white spaces
	 *                                  removed.)
	 */
	public static JsonObject toObject(String source, int beginIndex, int endIndex) {
		return new JsonObject(source, beginIndex, endIndex);
	}

	private static class JsonValue {
		int[] location;
		Object object;
	}

	/**
	 * A JSON object consisting of key/value pairs. Different from javax.json package, this {@link JsonObject} instance
	 * is valid immediately after creation. It does not generate a tree structure.
	 * Instead, it performs string manipulation as needed. It creates caches for
	 * values already looked up. So, if one key/value pair has been looked up before, from then on,
	 * subsequent lookups with the same key will be much faster.
	 * <p>
	 * Values are returned as follows: numbers as {@link BigDecimal}, strings as
	 * {@link String}, booleans as {@link Boolean}, {@code null} as the special
	 * object instance {@link #NULL}, nested objects as {@link JsonObject} and
	 * nested arrays as {@link JsonArray}. It is always your application's
	 * responsibility to handle the types accordingly. If the value is not of the
	 * type expected by a typed {@code get*} method, a {@link ClassCastException}
	 * will occur.
	 */
	public static final class JsonObject {
		private final String _source;
		private final int _beginIndex;
		private final int _endIndex;

		private HashMap<String, JsonValue> _cache;

		JsonObject(String source, int beginIndex, int endIndex) {
			// Surrounding white space is dropped, so the stored indices cover exactly the braces.
			final int[] loc = AdHocJson.trim(source, beginIndex, endIndex);
			if (loc == null)
				throw new IllegalArgumentException("Invalid source: empty.");

			final ValueType vt = AdHocJson.valueType(source, loc[0]);
			if (!ValueType.OBJECT.equals(vt))
				throw new IllegalArgumentException("Invalid source: not a valid JSON object.");

			_source = source;
			_beginIndex = loc[0];
			_endIndex = loc[1];
		}

		/**
		 * Returns the source where this JSON object is created from.
		 * 
		 * @return the source.
		 */
		public final String getSource() {
			return _source;
		}

		/**
		 * Returns the begin index of this JSON object within the source.
		 * 
		 * @return the begin index.
		 */
		public final int getBeginIndex() {
			return _beginIndex;
		}

		/**
		 * Returns the end index of this JSON object within the source. This end index is exclusive.
		 * 
		 * @return the end index.
		 */
		public final int getEndIndex() {
			return _endIndex;
		}

		/**
		 * Returns a number value associated with the specified key. If the value is
		 * not a number, a {@link ClassCastException} will be thrown immediately.
		 * 
		 * @param name key to be looked up.
		 * @return the corresponding value or {@code null}.
		 * @throws ClassCastException if the value corresponding to the given key is not
		 *                            a number
		 */
		public BigDecimal getBigDecimal(String name) {
			return (BigDecimal) get(name);
		}

		/**
		 * Returns an JSON object value associated with the specified key. If the value
		 * is not a JSON object, a {@link ClassCastException} will be thrown
		 * immediately.
		 * 
		 * @param name key to be looked up.
		 * @return the corresponding value or {@code null}.
		 * @throws ClassCastException if the value corresponding to the given key is not
		 *                            an object
		 */
		public JsonObject getJsonObject(String name) {
			return (JsonObject) get(name);
		}

		/**
		 * Returns an array value associated with the specified key. If the value is
		 * not an array, a {@link ClassCastException} will be thrown
		 * immediately.
		 * 
		 * @param name key to be looked up.
		 * @return the corresponding value or {@code null}.
		 * @throws ClassCastException if the value corresponding to the given key is not
		 *                            an array
		 */
		public JsonArray getJsonArray(String name) {
			return (JsonArray) get(name);
		}

		/**
		 * Returns an boolean value associated with the specified key. If the value is
		 * not a boolean, a {@link ClassCastException} will be thrown
		 * immediately.
		 * 
		 * @param name key to be looked up.
		 * @return the corresponding value or {@code null}.
		 * @throws ClassCastException if the value corresponding to the given key is not
		 *                            a boolean
		 */
		public Boolean getBoolean(String name) {
			return (Boolean) get(name);
		}

		/**
		 * Returns whether the value corresponding to the key is the JSON
		 * {@code null}. A quoted string {@code "null"} is not a null.
		 * 
		 * @param name key to be looked up.
		 * @return the boolean representing whether the key maps to a null. {@code false}
		 *         if the key is not mapped.
		 */
		public boolean isNull(String name) {
			final Object o = get(name);
			if (o == null)
				return false;
			return o == NULL;
		}

		/**
		 * Returns the value of the key as a string.
		 * String values are returned without their quotes; all other values are returned as their JSON source. The source is searched first, and the result is cached. That is, you pay the cost if and only if you actually reference the value.
		 * This method is synchronized. 
		 * If the key is not found, the returned value is {@code null}. In particular, the string {@code "null"} is not returned as the {@code NULL} object. 
		 * Inline JSON objects are returned including their braces, so {@code toObject(getString(a)).equals(getJsonObject(a))}.
		 * @param name the key
		 * @return the JSON source as a string without parsing the data.
		 */
		public synchronized String getString(String name) {
			// A cached entry may have been created by get, holding a non-string object, so
			// non-strings are read back from the stored location.
			if (_cache != null && _cache.containsKey(name)) {
				final JsonValue v = _cache.get(name);
				if (v.object instanceof String)
					return (String) v.object;
				else
					return _source.substring(v.location[0], v.location[1]);
			} else {
				int[] loc;
				try {
					// The search covers the whole object text, so a key inside a nested object can
					// be returned if it appears first.
					loc = locateValue(_source, name, _beginIndex, _endIndex);
				} catch (ParseException ex) {
					throw new IllegalStateException(ex);
				}
				if (loc == null)
					return null;
				final JsonValue jv = new JsonValue();
				jv.location = loc;
				String r;
				// Only string values are cached as objects here; others keep object null so get
				// extracts them lazily later.
				if (loc[2] == ValueType.STRING.ordinal()) {
					jv.object = extractValue(_source, loc, loc[2]);
					r = (String) jv.object;
				} else
					r = _source.substring(loc[0], loc[1]);
				if (_cache == null) {
					_cache = new HashMap<String, JsonValue>(10);
				}
				_cache.put(name, jv);
				return r;
			}
		}

		/**
		 * Returns the value of the specified key. The possible return values have been
		 * described in the general description of this {@link JsonObject}
		 * class. The returned object is determined by the actual runtime type of the
		 * value. It is one of {@link String} (strings), {@link BigDecimal} (all numbers), {@link Boolean} (true/false), {@code NULL} (null), 
		 * {@link AdHocJson.JsonObject} (inline object) and
		 * {@link AdHocJson.JsonArray} (inline array).
		 * 
		 * This method is synchronized.
		 * 
		 * @param name the key
		 * @return the corresponding value.
		 */
		public synchronized Object get(String name) {
			if (_cache != null && _cache.containsKey(name)) {
				final JsonValue jv = _cache.get(name);
				// Entries cached by getString for non-string values have no object yet, so the
				// value is extracted now from the stored location.
				if (jv.object == null) {
					jv.object = extractValue(_source, jv.location, jv.location[2]);
				}
				return jv.object;
			}
			int[] loc;
			try {
				loc = locateValue(_source, name, _beginIndex, _endIndex);
			} catch (ParseException ex) {
				throw new IllegalStateException(ex);
			}
			if (loc == null)
				return null;
			final Object value = extractValue(_source, loc, loc[2]);
			// A null value is not cached, so the next call searches the source again.
			if (value == null)
				return null;
			final JsonValue jv = new JsonValue();
			jv.location = loc;
			jv.object = value;
			if (_cache == null) {
				_cache = new HashMap<String, JsonValue>(10);
			}
			_cache.put(name, jv);
			return value;
		}
		
		/**
		 * Returns the immediate value whose key is the given key name.
		 * 
		 * @param name the name of the key.
		 * @return the value that this JSON object immediately maps this key to, if
		 *         there is one. {@code null} if the key is not mapped or the key is
		 *         mapped to objects in the nested objects.
		 */
		public Object getImmediate(String name) {
			int beginIndex = _beginIndex;
			int[] loc;
			do {
				try {
					loc = locateValue(_source, name, beginIndex, _endIndex);
				} catch (ParseException ex) {
					throw new IllegalStateException(ex);
				}
				if (loc != null) {
					final int[] objLoc = locateEnclosingObject(_source, loc, _beginIndex, _endIndex);
					// The value belongs to this object only when its innermost enclosing object
					// starts at this object's own opening brace; otherwise the search resumes
					// after that value.
					if (objLoc != null && objLoc[0] == _beginIndex) {
						return extractValue(_source, loc, loc[2]);
					} else
						beginIndex = loc[1];
				}
			} while (loc != null);
			return null;
		}

		/**
		 * Returns the values whose key is the given key name. This method is useful
		 * when the key occurs more than once.
		 * <p>
		 * The order of the entries in the iteration is the same as they appear in the
		 * source. Pairs with this key inside nested objects are included.
		 * <p>
		 * This method and the methods of the returned iterator are synchronized.
		 * 
		 * @param name the name of the key.
		 * @return the values that this JSON object maps to this key.
		 */
		public synchronized Iterator<Object> getAll(String name) {
			int[] loc;
			try {
				loc = locateValue(_source, name, _beginIndex, _endIndex);
			} catch (ParseException ex) {
				throw new IllegalStateException(ex);
			}
			if (loc == null) {
				// With no occurrence the iterator is empty; the raw empty list is used, so the
				// returned iterator is unchecked.
				return Collections.EMPTY_LIST.iterator();
			}
			final Object value = extractValue(_source, loc, loc[2]);
			if (value == null) {
				return Collections.EMPTY_LIST.iterator();
			}
			return new Iterator<Object>() {
				// The first value is read eagerly, so hasNext stays correct without searching
				// again.
				private int[] nextLoc = loc;
				private Object nextValue = value;

				public synchronized boolean hasNext() {
					return nextValue != null;
				}

				public synchronized Object next() {
					if (nextValue == null)
						throw new NoSuchElementException();
					final Object returnValue = nextValue;
					try {
						// The next search starts at the end of the previous value, so a value
						// containing the same key is searched inside as well.
						nextLoc = locateValue(_source, name, nextLoc[1], _endIndex);
					} catch (ParseException ex) {
						throw new IllegalStateException(ex);
					}
					if (nextLoc != null)
						nextValue = extractValue(_source, nextLoc, nextLoc[2]);
					else
						nextValue = null;
					return returnValue;
				}

				public void remove() {
					throw new UnsupportedOperationException();
				}
			};
		}

		public boolean equals(Object o) {
			if (o == this)
				return true;
			if (!(o instanceof JsonObject))
				return false;
			final JsonObject jo = (JsonObject) o;
			// Equality needs the same region of an equal source; two objects with identical text
			// in different sources or positions are not equal.
			if (jo._endIndex != _endIndex)
				return false;
			if (jo._beginIndex != _beginIndex)
				return false;
			if (jo._source.equals(_source))
				return true;
			return false;
		}

		public int hashCode() {
			// The hash uses only the region text, consistent with equals since equal objects have
			// equal regions.
			return toString().hashCode();
		}

		/**
		 * Returns the source of the JSON object. 
		 * @return the source.
		 */
		@Override
		public String toString() {
			return _source.substring(_beginIndex, _endIndex);
		}
	}

	/**
	 * Generates a {@link JsonArray} object that maps to the source argument.
	 * 
	 * @param source a valid JSON array code.
	 * @return the JsonArray.
	 * @throws IllegalArgumentException if the source is not a valid JSON array.
	 */
	public static JsonArray toArray(String source) {
		return new JsonArray(source, 0, source.length());
	}

	/**
	 * Generates a {@link JsonArray} object that maps to a sub-region of the source
	 * argument.
	 * 
	 * @param source     a valid JSON array code.
	 * @param beginIndex the location of the JSON array within the source.
	 * @param endIndex   the end of the JSON code.
	 * @return the JsonArray
	 * @throws IllegalArgumentException if the JSON array is not detected at the
	 *                                  begin index.
	 */
	public static JsonArray toArray(String source, int beginIndex, int endIndex) {
		return new JsonArray(source, beginIndex, endIndex);
	}

	/**
	 * A JSON array of values. The values do not necessarily have to be of the same data type. Different from javax.json package, this {@link JsonArray} instance
	 * is valid immediately after creation. It does not generate a tree structure.
	 * Instead, it performs string manipulation as needed.
	 * <p>
	 * As with {@link JsonObject}, for performance and space reasons, if you are going
	 * to consume the values for a large number of times from a {@link JsonArray}
	 * object, it is preferred that you store the values in a {@link List} object.
	 * <p>
	 * The returned value types are as follows: {@link BigDecimal} for all number types, {@link java.lang.String} for strings, {@link java.lang.Boolean} for booleans,
	 * special object instance {@link #NULL} for {@code null}, and JSON objects (type {@link JsonObject}), 
	 * JSON arrays (type {@link JsonArray}). Your application is responsible for interpreting the data correctly. 
	 */
	public static final class JsonArray {
		private final String _source;
		private final int _beginIndex;
		private final int _endIndex;
		private JsonValue[] _cache;

		JsonArray(String source, int beginIndex, int endIndex) {
			// Unlike JsonObject, the region is not trimmed, so beginIndex must point right at the
			// opening bracket.
			final ValueType vt = AdHocJson.valueType(source, beginIndex);
			if (vt == null || !vt.equals(ValueType.ARRAY))
				throw new IllegalArgumentException("The source from index " + beginIndex + " (inclusive) to index "
						+ endIndex + " (exclusive) is not a JSON array.");
			_source = source;
			_beginIndex = beginIndex;
			_endIndex = endIndex;
		}

		/**
		 * Gets the source where this array is derived from.
		 * 
		 * @return the source.
		 */
		public final String getSource() {
			return _source;
		}

		/**
		 * Gets the begin index in the source where this array is derived from.
		 * 
		 * @return the begin index.
		 */
		public final int getBeginIndex() {
			return _beginIndex;
		}

		/**
		 * Gets the end index in the source where this array is derived from. This end index is exclusive.
		 * 
		 * @return the end index.
		 */
		public final int getEndIndex() {
			return _endIndex;
		}

		/**
		 * Returns the {@link BigDecimal} value at the index. If the type of data is not {@link BigDecimal}, a {@link ClassCastException} will be thrown.
		 * 
		 * @param index the index in the array.
		 * @return the big decimal value.
		 * @throws ClassCastException if the data is not a number.
		 */
		public BigDecimal getBigDecimal(int index) {
			return (BigDecimal) get(index);
		}

		/**
		 * Returns the {@link JsonObject} value at the index. If the type of data is not {@link JsonObject}, a {@link ClassCastException} will be thrown.
		 * 
		 * @param index the index in the array.
		 * @return the object referred by that index.
		 * @throws ClassCastException if the data is not an object
		 */
		public JsonObject getJsonObject(int index) {
			return (JsonObject) get(index);
		}

		/**
		 * Returns the {@link JsonArray} value stored at the specified index. If the type of data is not {@link JsonArray}, a {@link ClassCastException} will be thrown.
		 * 
		 * @param index the index in the array.
		 * @return the array object referred by the index.
		 * @throws ClassCastException if the data is not an array
		 */
		public JsonArray getJsonArray(int index) {
			return (JsonArray) get(index);
		}

		/**
		 * Returns the {@link Boolean} value stored at the specified index. If the type of data is not {@link Boolean}, a {@link ClassCastException} will be thrown.
		 * 
		 * @param index the index in the array.
		 * @return the {@link Boolean} value referred by that index.
		 * @throws ClassCastException if the data is not boolean (true or false)
		 */
		public Boolean getBoolean(int index) {
			return (Boolean) get(index);
		}

		/**
		 * Returns whether the data at that index is the JSON {@code null}. A quoted
		 * string {@code "null"} is not a null.
		 * 
		 * @param index in the array.
		 * @return the boolean representing whether the value at that index is a null.
		 */
		public boolean isNull(int index) {
			final Object o = get(index);
			if (o == null)
				return false;
			return o == NULL;
		}
		
		private void initCache() {
			// The array is split once; each entry keeps the element's location and gets its value
			// filled in on first access.
			final List<int[]> list = splitArray(_source, _beginIndex, _endIndex);
			_cache = new JsonValue[list.size()];
			final int size = list.size();
			for (int i = 0; i < size; ++i) {
				final JsonValue jv = new JsonValue();
				jv.location = list.get(i);
				_cache[i] = jv;
			}
		}

		/**
		 * Returns the data stored at the specified index as a string, disregarding the type of value. If the index is out of range, an {@link IndexOutOfBoundsException} will be thrown.
		 * String values are returned without their quotes; all other values are returned as their JSON source. The result for string values is cached.
		 * This method is synchronized.
		 * @param index in the array.
		 * @return the JSON source as a string without parsing the data.
		 * @throws IndexOutOfBoundsException if the index is out of range.
		 */
		public synchronized String getString(int index) {
			// Cached non-string values are returned as their source text, not their object.
			if (_cache != null && _cache[index].object != null) {
				if (_cache[index].object instanceof String)
					return (String) _cache[index].object;
				else
					return _source.substring(_cache[index].location[0], _cache[index].location[1]);
			}
			if (_cache == null) {
				initCache();
			}
			// The type is worked out again from the element's first character instead of being
			// stored with the split locations.
			final ValueType type = valueType(_source, _cache[index].location[0]);
			if (ValueType.STRING.equals(type)) {
				_cache[index].object = extractValue(_source, _cache[index].location, type.ordinal());
				return (String) _cache[index].object;
			} else
				return _source.substring(_cache[index].location[0], _cache[index].location[1]);
		}

		/**
		 * Returns the value from the array at the index. The return value types are as described in the general description of this class. The returned object is determined by the actual runtime type of the value.
		 *  It is one of {@link String} (strings), {@link BigDecimal} (all numbers), {@link Boolean} (true/false), {@code NULL} (null), 
		 * {@link AdHocJson.JsonObject} (inline object) and
		 * {@link AdHocJson.JsonArray} (inline array).
		 * If the index is out of range, an {@link IndexOutOfBoundsException} will be thrown.
		 * The result is cached.
		 * @param index the index in this array.
		 * @return the corresponding value.
		 * @throws IndexOutOfBoundsException if the index is out of range.
		 */
		public synchronized Object get(int index) {
			if (_cache != null && _cache[index].object != null)
				return _cache[index].object;
			if (_cache == null) {
				initCache();
			}
			final ValueType type = valueType(_source, _cache[index].location[0]);
			// An element with an unrecognised type is not cached and is looked up again each time.
			if (type == null)
				return null;
			_cache[index].object = extractValue(_source, _cache[index].location, type.ordinal());
			return _cache[index].object;
		}
		
		/**
		 * Returns the size of the array, which is the number of independent values in this array.
		 * @return the size.
		 */
		public synchronized int size() {
			if (_cache == null)
				initCache();
			return _cache.length;
		}

		public boolean equals(Object o) {
			if (o == this)
				return true;
			if (!(o instanceof JsonArray))
				return false;
			final JsonArray ja = (JsonArray) o;
			if (ja._endIndex != _endIndex)
				return false;
			if (ja._beginIndex != _beginIndex)
				return false;
			if (ja._source.equals(_source))
				return true;
			return false;
		}

		public int hashCode() {
			return toString().hashCode();
		}

		/**
		 * Returns the source of the JSON array. The source includes any space padding after the closing bracket.
		 * 
		 * @return the source.
		 */
		@Override
		public String toString() {
			return _source.substring(_beginIndex, _endIndex);
		}
	}

	/**
	 * Extracts the value object out of the given region.
	 */
	private static Object extractValue(String source, int[] loc, int typeIndex) {
		// The type arrives as an ordinal, so it must match the declaration order of ValueType
		// exactly; reordering the enum breaks every stored location array.
		switch (ValueType.values()[typeIndex]) {
		case STRING:
			// The surrounding quotes are stripped, but escape sequences are kept as they appear in
			// the source.
			return source.substring(loc[0] + 1, loc[1] - 1);
		case NUMBER:
			return new BigDecimal(source.substring(loc[0], loc[1]));
		case OBJECT:
			// Objects are rebuilt from a substring, so the nested JsonObject gets its own source
			// string starting at index 0, unlike arrays which share the parent source.
			return toObject(source.substring(loc[0], loc[1])); // may throw exception
		case ARRAY:
			// Arrays share the parent source and keep the parent's indices.
			return toArray(source, loc[0], loc[1]); // may throw exception
		case TRUE:
			return Boolean.TRUE;
		case FALSE:
			return Boolean.FALSE;
		case NULL:
			return NULL;
		}
		// Unreachable for any enum constant; kept so the method compiles without a default case.
		return null;
	}

	/**
	 * Splits a JSON array into element pieces. A region that is not enclosed in
	 * square brackets returns a null; white space after the closing bracket is ignored.
	 * @param source     the source.
	 * @param beginIndex the array begin index in the source (inclusive)
	 * @param endIndex   the array end index in the source (exclusive)
	 * @return the list of elements as int pairs representing the location of the
	 *         element's begin and end, with surrounding white space removed.
	 */
	public static List<int[]> splitArray(String source, int beginIndex, int endIndex) {
		if (source.charAt(beginIndex) != '[')
			return null;
		// The closing bracket is the last character before the exclusive endIndex that is not
		// white space, so padding after the array is skipped.
		final int contentEnd = trim(source, beginIndex, endIndex)[1] - 1;
		if (source.charAt(contentEnd) != ']')
			return null;
		final ArrayList<int[]> r = new ArrayList<int[]>(10);
		boolean withinQuotes = false;
		int innerArrayCount = 0;
		int innerObjectCount = 0;
		int elementBegin = beginIndex + 1;
		int i = elementBegin;
		for (; i < contentEnd; ++i) {
			final char currentChar = source.charAt(i);
			if (!withinQuotes) {
				if (currentChar == '[') {
					++innerArrayCount;
				} else if (currentChar == ']') {
					--innerArrayCount;
				} else if (currentChar == '{') {
					++innerObjectCount;
				} else if (currentChar == '}') {
					--innerObjectCount;
				} else if (currentChar == ',' && innerArrayCount == 0 && innerObjectCount == 0) {
					final int[] elementLoc = trim(source, elementBegin, i);
					if (elementLoc != null)
						r.add(elementLoc);
					elementBegin = i + 1;
				}
			}
			// The quote check runs after the bracket checks so that the opening quote of a string
			// is not itself treated as structural.
			if (currentChar == '"') {
				// A quote preceded by an odd number of backslashes is escaped and does not toggle
				// the string state.
				if (!isEscaped(source, beginIndex, i))
					withinQuotes = !withinQuotes;
			}
		}
		// The last element has no trailing comma, so it is added after the loop; an empty array
		// "[]" yields an empty list because trim returns null.
		final int[] elementLoc = trim(source, elementBegin, i);
		if (elementLoc != null)
			r.add(elementLoc);
		return r;
	}

	/**
	 * Tells whether the character at the index is escaped, that is preceded by an odd number of
	 * backslashes at or after the begin index.
	 */
	private static boolean isEscaped(final String source, final int beginIndex, final int index) {
		int i = index - 1;
		while (i >= beginIndex && source.charAt(i) == '\\')
			--i;
		return (index - 1 - i) % 2 == 1;
	}

	private static int[] trim(String source, int beginIndex, int endIndex) {
		int index = beginIndex;
		// Every character at or below the space code, including control characters, counts as
		// white space.
		while (index < endIndex && source.charAt(index) <= 32)
			++index;
		// An all-blank region gives null rather than an empty range.
		if (index == endIndex)
			return null;
		final int newStart = index;
		index = endIndex - 1;
		while (index > newStart && source.charAt(index) <= 32)
			--index;
		// The returned end is exclusive: for "  ab " starting at 0 this gives {2, 4}.
		return new int[] { newStart, index + 1 };
	}

	/**
	 * Tries to guess the value type at the begin index. If the type cannot be resolved,
	 * {@code null} will be returned. If the character at the begin index is an open
	 * square bracket, the type is {@link ValueType#ARRAY}. If it is an open brace,
	 * the type is {@link ValueType#OBJECT}. If it is a quote, the value type is
	 * {@link ValueType#STRING}. If it is either a digit or a '-', the
	 * value type is {@link ValueType#NUMBER}. Otherwise, if the source continues with
	 * "true", "false" or "null", followed by white space, ',', '}', ']' or the end of
	 * the source, the value type is {@link ValueType#TRUE}, {@link ValueType#FALSE} or
	 * {@link ValueType#NULL} respectively. For all other cases, {@code null} will be
	 * returned.
	 * 
	 * @param source     the source.
	 * @param beginIndex the begin index of the potential value.
	 * @return the type of data detected.
	 */
	public static ValueType valueType(final String source, final int beginIndex) {
		final char valueFirstChar = source.charAt(beginIndex);
		if (valueFirstChar == '"')
			return ValueType.STRING;
		else if ((valueFirstChar >= '0' && valueFirstChar <= '9') || valueFirstChar == '-')
			return ValueType.NUMBER;
		else if (valueFirstChar == '{')
			return ValueType.OBJECT;
		else if (valueFirstChar == '[')
			return ValueType.ARRAY;
		else {
			int t = beginIndex;
			final ValueType typeFound;
			// indexOf searches forward from beginIndex, so comparing its result with beginIndex
			// checks for the literal at exactly this position.
			if (source.indexOf("true", beginIndex) == beginIndex) {
				typeFound = ValueType.TRUE;
				t += 4;
			} else if (source.indexOf("false", beginIndex) == beginIndex) {
				typeFound = ValueType.FALSE;
				t += 5;
			} else if (source.indexOf("null", beginIndex) == beginIndex) {
				typeFound = ValueType.NULL;
				t += 4;
			} else {
				return null;
			}
			// A literal at the very end of the source is accepted; otherwise it must be followed
			// by white space, a comma or a closing bracket, so "nullx" is not a null.
			if (t < source.length()) {
				final char charAfterLast = source.charAt(t);
				if (charAfterLast > 32 && charAfterLast != ',' && charAfterLast != '}' && charAfterLast != ']')
					return null;
			}
			return typeFound;
		}
	}

	/**
	 * Locates the values corresponding to the key. Calls
	 * {@link #locateValue(String, String, int, int)} to return an iterator.
	 * 
	 * @param source     the source
	 * @param name       the name of the key
	 * @param beginIndex the begin location
	 * @param endIndex   the end location
	 * @return an iterator representing the locations of all values under the key.
	 * @throws java.text.ParseException in case of syntax errors in the given JSON source between
	 *                                  the given range. 
	 */
	public static Iterator<int[]> locateValues(final String source, final String name, final int beginIndex,
			final int endIndex) throws ParseException {
		final int[] loc = locateValue(source, name, beginIndex, endIndex);
		if (loc == null) {
			return Collections.EMPTY_LIST.iterator();
		}
		return new Iterator<int[]>() {
			private int[] nextLoc = loc;

			public boolean hasNext() {
				return nextLoc != null;
			}

			public int[] next() {
				if (nextLoc == null)
					throw new NoSuchElementException();
				final int[] returnLoc = nextLoc;
				try {
					nextLoc = locateValue(source, name, nextLoc[1], endIndex);
				} catch (ParseException ex) {
					throw new IllegalStateException(ex);
				}
				return returnLoc;
			}

			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	/**
	 * Returns an int array that represent the location of the value. The array
	 * includes the value's begin, the value's end, the value type
	 * (as an integer for the ordinal of the value type) and the key's begin.
	 * 
	 * @param source     the source where the key will be found
	 * @param name       the key's name
	 * @param beginIndex the begin index for search
	 * @param endIndex   the end index for search
	 * @return the location array: index 0 is the value's begin in the source, index
	 *         1 is the value's end (exclusive), index 2 is the ordinal of the
	 *         value's type, index 3 is the begin of the quoted key; or {@code null}
	 *         if the key is not found.
	 * @throws java.text.ParseException in case of syntax errors in the given source between the
	 *                                  given range.
	 */
	public static int[] locateValue(final String source, final String name, final int beginIndex, final int endIndex)
			throws ParseException {
		final int nameLength = name.length();
		final String token = new StringBuilder().append('"').append(name).append('"').toString();
		// This is a plain text search with no awareness of nesting, so keys inside nested objects
		// and string values can match.
		int index = source.indexOf(token, beginIndex);
		// A key preceded by a backslash sits inside a string value, so the search resumes just
		// past that occurrence; the skip is the key length plus its two quotes.
		while (index > 0 && index < endIndex && source.charAt(index - 1) == '\\')
			index = source.indexOf(token, index + nameLength + 2);
		if (index < 0)
			return null;
		if (index >= endIndex)
			return null;
		final int pairStart = index;
		// For a key "id" this advances 4 characters past the opening quote of the token.
		index += nameLength + 2; // should be : or white spaces
		while (index < endIndex && source.charAt(index) <= 32)
			++index;
		if (index >= endIndex)
			return null;
		// The quoted name was not followed by a colon, so it was a string value rather than a key;
		// the search restarts from the current index.
		if (source.charAt(index) != ':')
			return locateValue(source, name, index, endIndex);
		++index;
		while (index < endIndex && source.charAt(index) <= 32)
			++index;
		if (index >= endIndex)
			return null;
		final int valueStart = index;
		final ValueType typeFound = valueType(source, index);
		if (typeFound == null)
			return null;
		int[] vi;
		switch (typeFound) {
		case STRING:
			// find the ending quote
			++index;
			// The closing quote is the first quote that is not escaped.
			while ((index < endIndex) && !(source.charAt(index) == '"' && !isEscaped(source, valueStart, index)))
				++index;
			if (index >= endIndex)
				throw new ParseException("No matching \" found.", valueStart);
			return new int[] { valueStart, index + 1, typeFound.ordinal(), pairStart };
		case NUMBER:
			// a number ends at the first character that cannot be part of it
			while (index < endIndex) {
				final char numChar = source.charAt(index);
				if ((numChar >= '0' && numChar <= '9') || numChar == '+' || numChar == '-' || numChar == '.'
						|| numChar == 'e' || numChar == 'E')
					++index;
				else
					break;
			}
			return new int[] { valueStart, index, typeFound.ordinal(), pairStart };
		case OBJECT:
			// The block search starts at the opening brace, so getBlock returns that same position
			// as its begin.
			vi = getBlock(source, index, endIndex, '{', '}');
			return new int[] { vi[0], vi[1], typeFound.ordinal(), pairStart };
		case ARRAY:
			vi = getBlock(source, index, endIndex, '[', ']');
			return new int[] { vi[0], vi[1], typeFound.ordinal(), pairStart };
		case TRUE:
			// The literal was already matched in full by valueType; this only checks it fits
			// before endIndex.
			if (index + 4 > endIndex)
				throw new ParseException("Value true is cut short.", endIndex);
			return new int[] { index, index + 4, typeFound.ordinal(), pairStart };
		case FALSE:
			if (index + 5 > endIndex)
				throw new ParseException("Value false is cut short.", endIndex);
			return new int[] { index, index + 5, typeFound.ordinal(), pairStart };
		case NULL:
			if (index + 4 > endIndex)
				throw new ParseException("Value null is cut short.", endIndex);
			return new int[] { index, index + 4, typeFound.ordinal(), pairStart };
		}
		return null;
	}

	/**
	 * Returns the open brace and close brace of the smallest object that encloses the
	 * key-value pair specified by the location, searching only within the given
	 * region. If such object cannot be found, a null will be returned.
	 * 
	 * @param source       the source.
	 * @param pairLocation the source pair location as returned from
	 *                     {@link #locateValue(String, String, int, int)} or
	 *                     {@link #locateValues(String, String, int, int)}.
	 * @param beginIndex   the begin index of region for search
	 * @param endIndex     the end index of region for search
	 * @return the begin and end index of the enclosing object, or {@code null} if
	 *         none.
	 * @throws IllegalArgumentException if the pair location is malformed.
	 */
	public static int[] locateEnclosingObject(String source, int[] pairLocation, int beginIndex, int endIndex) {
		if (pairLocation == null)
			throw new IllegalArgumentException("Invalid pair location: null.");
		if (pairLocation.length != 4)
			throw new IllegalArgumentException("Invalid pair location: incorrect length: " + pairLocation.length);
		if (pairLocation[3] < beginIndex)
			throw new IllegalArgumentException("Invalid pair location: located before begin index.");
		if (pairLocation[1] > endIndex)
			throw new IllegalArgumentException("Invalid pair location: located after end index.");
		if (source.charAt(pairLocation[3]) != '"')
			throw new IllegalArgumentException("Invalid pair location: pair does not start with \".");
		boolean withinQuotes = false;
		// Scanning backwards from just before the key, the first unbalanced opening brace is the
		// enclosing object's start.
		int index = pairLocation[3] - 1;
		int count = 0;
		for (; index >= beginIndex; --index) {
			char currentChar = source.charAt(index);
			if (!withinQuotes) {
				if (currentChar == '{') {
					++count;
				} else if (currentChar == '}') {
					--count;
				}
				// Count reaches 1 only when an opening brace has no matching closing brace between
				// it and the key.
				if (count == 1)
					break;
			}
			if (currentChar == '"') {
				if (!isEscaped(source, beginIndex, index))
					withinQuotes = !withinQuotes;
			}
		}
		if (index < beginIndex)
			return null;
		final int begin = index;
		withinQuotes = false;
		count = 0;
		// Scanning forward from the end of the value, the first unbalanced closing brace ends the
		// enclosing object.
		for (index = pairLocation[1]; index < endIndex; ++index) {
			final char currentChar = source.charAt(index);
			if (!withinQuotes) {
				if (currentChar == '{') {
					++count;
				} else if (currentChar == '}') {
					--count;
				}
				if (count == -1)
					break;
			}
			if (currentChar == '"') {
				if (!isEscaped(source, beginIndex, index))
					withinQuotes = !withinQuotes;
			}
		}
		if (index >= endIndex)
			return null;
		// The returned end is exclusive, one past the closing brace.
		return new int[] { begin, index + 1 };
	}

	/**
	 * Get the matching bracket. It is not declared for a specific object type.
	 * This method is used for objects that are enclosed by a pair of bracket.
	 * 
	 * @return the pair of indexes representing the begin index and the end index (end is exclusive).
	 * @throws java.text.ParseException in case of parse error.
	 */
	private static int[] getBlock(String source, int beginIndex, int endIndex, char beginChar, char endChar)
			throws ParseException {
		boolean withinQuotes = false;
		int begin = -1;
		int end = -1;
		int counter = 0;
		for (int i = beginIndex; i < endIndex; ++i) {
			final char currentChar = source.charAt(i);
			if (!withinQuotes) {
				if (currentChar == beginChar) {
					// Only the first opening character sets begin; later ones just deepen the
					// nesting.
					if (begin < 0) {
						begin = i;
						counter = 0;
					}
					++counter;
				} else if (currentChar == endChar) {
					--counter;
					// The block ends when the count returns to zero at the matching close.
					if (counter == 0) {
						end = i;
						break;
					}
				}
			}
			if (currentChar == '"') {
				if (!isEscaped(source, beginIndex, i)) {
					withinQuotes = !withinQuotes;
				}
			}
		}
		// No opening character in the region gives null, not an exception.
		if (begin < 0)
			return null;
		if (end < 0)
			throw new ParseException("No matching '" + endChar + "' found for '" + beginChar + "'", endIndex);
		// The loop stops before endIndex, so this holds only if end was set; unmatched blocks are
		// reported by the previous check.
		if (end >= endIndex)
			throw new ParseException("No matching '" + endChar + "' found for '" + beginChar + "'", endIndex);
		return new int[] { begin, end + 1 };
	}
}
