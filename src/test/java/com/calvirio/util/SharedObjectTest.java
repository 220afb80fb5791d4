/*
 * Tests SharedObject.Factory: getInstance calls newInstance once per distinct key and hands back
 * that same instance on later calls, with a counter recording how many instances were built.
 */
package com.calvirio.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class SharedObjectTest {

	private static final class Item extends SharedObject {
		final String _key;
		final Object[] _args;

		Item(final String key, final Object[] args) {
			_key = key;
			_args = args;
		}
	}

	private static final class ItemFactory extends SharedObject.Factory<String, Item> {
		int _created;

		@Override
		protected Item newInstance(final String key, final Object... args) {
			++_created;
			return new Item(key, args);
		}
	}

	@Test
	public void getInstanceSharesOneInstancePerKey() {
		final ItemFactory factory = new ItemFactory();
		final Item a = factory.getInstance("a", 1, "x");
		assertEquals("a", a._key);
		assertArrayEquals(new Object[] { 1, "x" }, a._args);
		// An equal key in a different String instance returns the first instance. No new instance
		// is built, so the new arguments are not used.
		assertSame(a, factory.getInstance(new String("a"), 2));
		final Item b = factory.getInstance("b");
		assertNotSame(a, b);
		assertEquals(2, factory._created);
		// A null key throws NullPointerException.
		assertThrows(NullPointerException.class, () -> factory.getInstance(null));
	}
}
