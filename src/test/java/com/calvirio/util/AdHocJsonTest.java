/*
 * Exercises AdHocJson, which reads JSON text where it lies. Objects and arrays are views over a
 * region of a source string, with getSource, getBeginIndex and getEndIndex. Values come back as
 * raw source text, BigDecimal, Boolean or nested views. The static locate and split helpers return
 * int[] offsets into the source. The tests pin down those offset layouts, the lookup order for
 * repeated and nested keys, which bad input fails at construction and which only when a value is
 * read, and when two views count as equal.
 */
package com.calvirio.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.Test;

import com.calvirio.util.AdHocJson.JsonArray;
import com.calvirio.util.AdHocJson.JsonObject;
import com.calvirio.util.AdHocJson.ValueType;

public class AdHocJsonTest {

	@Test
	public void readsObjectValuesByKey() {
		final JsonObject o = AdHocJson.toObject(
				" {\"s\": \"a\\\"b\", \"n\": -1.5e2, \"t\": true, \"f\": false, \"z\": null, \"q\": \"null\","
						+ " \"o\": {\"k\": 1}, \"a\": [1, 2]}\n");
		// String values keep their escapes: the JSON text a\"b comes back with the backslash, not
		// decoded to a"b.
		assertEquals("a\\\"b", o.get("s"));
		assertEquals("-1.5e2", o.getString("n"));
		assertEquals(new BigDecimal("-1.5e2"), o.getBigDecimal("n"));
		// Asserted again after getBigDecimal, so reading the value as a number must leave
		// getString returning the original source text.
		assertEquals("-1.5e2", o.getString("n"));
		assertSame(Boolean.TRUE, o.getBoolean("t"));
		assertSame(Boolean.FALSE, o.get("f"));
		assertTrue(o.isNull("z"));
		// A quoted "null" is a string, and a missing key also gives false, so isNull is true only
		// for the literal null.
		assertFalse(o.isNull("q"));
		assertFalse(o.isNull("missing"));
		assertEquals("{\"k\": 1}", o.getString("o"));
		assertEquals(BigDecimal.ONE, o.getJsonObject("o").get("k"));
		assertEquals(2, o.getJsonArray("a").size());
		assertNull(o.get("missing"));
		assertNull(o.getString("missing"));
		// Strings that end in an escaped backslash, or that hold a closing brace, must not end the
		// string or object early, or "k" would not be found.
		final JsonObject p = AdHocJson.toObject("{\"p\": \"C:\\\\\", \"o\": {\"q\": \"}\\\\\", \"k\": 1}}");
		assertEquals("C:\\\\", p.get("p"));
		assertEquals(BigDecimal.ONE, p.getJsonObject("o").get("k"));
	}

	@Test
	public void getImmediateSkipsKeysOfNestedObjects() {
		final JsonObject o = AdHocJson.toObject("{\"b\": {\"a\": 1}, \"a\": 2}");
		// get takes the first "a" in source order, even inside the nested object, while
		// getImmediate only looks at keys at the object's own depth.
		assertEquals(BigDecimal.ONE, o.get("a"));
		assertEquals(new BigDecimal(2), o.getImmediate("a"));
		assertNull(AdHocJson.toObject("{\"b\": {\"a\": 1}}").getImmediate("a"));
		// A string holding an opening brace and a trailing escaped backslash must not raise the
		// nesting depth.
		assertEquals(BigDecimal.ONE, AdHocJson.toObject("{\"p\": \"{\\\\\", \"a\": 1}").getImmediate("a"));
	}

	@Test
	public void getAllReturnsEveryValueInSourceOrder() {
		// getAll yields duplicate top-level keys and nested keys alike, in the order they appear
		// in the source.
		final Iterator<Object> it = AdHocJson.toObject("{\"a\": 1, \"b\": {\"a\": \"x\"}, \"a\": true}").getAll("a");
		assertEquals(BigDecimal.ONE, it.next());
		assertEquals("x", it.next());
		assertEquals(Boolean.TRUE, it.next());
		assertFalse(it.hasNext());
		assertThrows(NoSuchElementException.class, it::next);
		assertFalse(AdHocJson.toObject("{\"b\": 1}").getAll("a").hasNext());
	}

	@Test
	public void readsArrayValuesByIndex() {
		// Commas, brackets and an escaped quote inside a string must not split elements, so the
		// count stays at six.
		final JsonArray a = AdHocJson.toArray("[1, \"a,]\\\"[b\", [2, [3]], {\"k\": \"v\"}, null, true]");
		assertEquals(6, a.size());
		assertEquals(BigDecimal.ONE, a.get(0));
		assertEquals("a,]\\\"[b", a.getString(1));
		assertEquals("[2, [3]]", a.getString(2));
		assertEquals(new BigDecimal(3), a.getJsonArray(2).getJsonArray(1).getBigDecimal(0));
		assertEquals("v", a.getJsonObject(3).getString("k"));
		assertTrue(a.isNull(4));
		assertFalse(a.isNull(5));
		assertSame(Boolean.TRUE, a.getBoolean(5));
		assertThrows(IndexOutOfBoundsException.class, () -> a.get(6));
		assertEquals(0, AdHocJson.toArray("[ ]").size());
		final JsonArray p = AdHocJson.toArray("[\"x\\\\\", \"y\"]");
		assertEquals(2, p.size());
		assertEquals("x\\\\", p.getString(0));
	}

	@Test
	public void arrayKeepsPaddingAfterClosingBracket() {
		final JsonArray a = AdHocJson.toArray("[1, 2]\n");
		assertEquals(2, a.size());
		assertEquals(new BigDecimal(2), a.get(1));
		assertEquals("[1, 2]\n", a.toString());
		// The region [1, 11) of "x[3, [4]]  y" is "[3, [4]]  ": trailing blanks are allowed inside
		// a region, but the region must start at the bracket, as the next assertion shows.
		final JsonArray b = AdHocJson.toArray("x[3, [4]]  y", 1, 11);
		assertEquals(2, b.size());
		assertEquals("[4]", b.getString(1));
		assertThrows(IllegalArgumentException.class, () -> AdHocJson.toArray(" [1]"));
	}

	@Test
	public void valueTypeDetectsEachType() {
		assertEquals(ValueType.STRING, AdHocJson.valueType("\"x\"", 0));
		assertEquals(ValueType.NUMBER, AdHocJson.valueType("-1", 0));
		assertEquals(ValueType.OBJECT, AdHocJson.valueType("{}", 0));
		assertEquals(ValueType.ARRAY, AdHocJson.valueType("[]", 0));
		// valueType reads at the given offset, so index 1 of "[true]" is the literal, and the ']'
		// after it is accepted.
		assertEquals(ValueType.TRUE, AdHocJson.valueType("[true]", 1));
		assertEquals(ValueType.FALSE, AdHocJson.valueType("false ", 0));
		assertEquals(ValueType.NULL, AdHocJson.valueType("null", 0));
		// A literal followed by more letters is not a literal, so the result is null rather than
		// NULL.
		assertNull(AdHocJson.valueType("nullx", 0));
		assertNull(AdHocJson.valueType("x", 0));
	}

	@Test
	public void locateValueGivesValueTypeAndKeyLocations() throws Exception {
		// "a" first stands as a string value, which is not taken for the key
		final String s = "{\"x\": \"a\", \"a\" : \"v\", \"o\": {\"a\": 12}}";
		final int[] loc = AdHocJson.locateValue(s, "a", 0, s.length());
		// The layout is {value begin, value end exclusive, ValueType ordinal, key's opening
		// quote}. Here the value "v" spans 17 to 20 and its key starts at 11. The earlier "a" at 6
		// is skipped because it is a value, not a key.
		assertArrayEquals(new int[] { 17, 20, ValueType.STRING.ordinal(), 11 }, loc);
		assertNull(AdHocJson.locateValue(s, "y", 0, s.length()));
		final Iterator<int[]> it = AdHocJson.locateValues(s, "a", 0, s.length());
		assertArrayEquals(loc, it.next());
		final int[] nested = it.next();
		assertArrayEquals(new int[] { 33, 35, ValueType.NUMBER.ordinal(), 28 }, nested);
		assertFalse(it.hasNext());
		// The enclosing object of the nested value runs from the '{' at 27 to just past the '}' at
		// 35. Searching from 28 begins after that brace, so no enclosing object is found.
		assertArrayEquals(new int[] { 27, 36 }, AdHocJson.locateEnclosingObject(s, nested, 0, s.length()));
		assertArrayEquals(new int[] { 0, s.length() }, AdHocJson.locateEnclosingObject(s, loc, 0, s.length()));
		assertNull(AdHocJson.locateEnclosingObject(s, nested, 28, s.length()));
		// A location that lacks the type and key entries is refused.
		assertThrows(IllegalArgumentException.class,
				() -> AdHocJson.locateEnclosingObject(s, new int[] { 17, 20 }, 0, s.length()));
	}

	@Test
	public void splitArrayGivesTrimmedElementLocations() {
		// Each part is trimmed of blanks: "1" spans 2 to 3 and the object spans 5 to 18. The inner
		// array's comma is not taken as a separator.
		final List<int[]> parts = AdHocJson.splitArray("[ 1 ,{\"a\": [2, 3]} ]", 0, 20);
		assertEquals(2, parts.size());
		assertArrayEquals(new int[] { 2, 3 }, parts.get(0));
		assertArrayEquals(new int[] { 5, 18 }, parts.get(1));
		// An unclosed array gives null rather than an exception.
		assertNull(AdHocJson.splitArray("[1, 2", 0, 5));
	}

	@Test
	public void invalidSourceIsRefused() {
		assertThrows(IllegalArgumentException.class, () -> AdHocJson.toObject(" \n"));
		assertThrows(IllegalArgumentException.class, () -> AdHocJson.toObject("[1]"));
		assertThrows(IllegalArgumentException.class, () -> AdHocJson.toArray("{}"));
		// An unterminated string or bracket passes toObject and fails only when get scans the
		// value.
		assertThrows(IllegalStateException.class, () -> AdHocJson.toObject("{\"a\": \"x}").get("a"));
		assertThrows(IllegalStateException.class, () -> AdHocJson.toObject("{\"a\": [{\"b\": 1}").get("a"));
		assertThrows(ClassCastException.class, () -> AdHocJson.toObject("{\"a\": \"1\"}").getBigDecimal("a"));
		assertThrows(ClassCastException.class, () -> AdHocJson.toArray("[1]").getBoolean(0));
	}

	@Test
	public void equalRegionsOfEqualSourcesAreEqual() {
		final String s = "{\"o\": {\"k\": [1]}}";
		final JsonObject o = AdHocJson.toObject(s);
		final JsonObject copy = AdHocJson.toObject(new String(s));
		assertEquals(o, copy);
		assertEquals(o.hashCode(), copy.hashCode());
		// The larger region takes in the trailing " {}", so its text differs from s.
		assertNotEquals(o, AdHocJson.toObject(s + " {}", 0, s.length() + 3));
		assertEquals(AdHocJson.toObject(o.getString("o")), o.getJsonObject("o"));
		final JsonArray a = o.getJsonObject("o").getJsonArray("k");
		assertEquals(a, AdHocJson.toArray(new String(a.getSource()), a.getBeginIndex(), a.getEndIndex()));
		assertEquals(a.hashCode(), AdHocJson.toArray("[1]").hashCode());
		// Equal hash codes do not make these views equal.
		assertNotEquals(a, AdHocJson.toArray("[1]"));
	}
}
