import java.util.Iterator;

import com.calvirio.util.AdHocJson;
import com.calvirio.util.AdHocJson.JsonArray;
import com.calvirio.util.AdHocJson.JsonObject;
import com.calvirio.util.SharedObject;

/**
 * Reads one key out of a JSON object text and shares instances through a
 * {@link SharedObject.Factory}. Arguments: the JSON object text and the key.
 */
public class Example {

	/** A shared instance that remembers its key. */
	static final class Named extends SharedObject {
		private final String _name;

		Named(final String name) {
			_name = name;
		}

		@Override
		public String toString() {
			return "Named(" + _name + ")";
		}
	}

	/** Creates one {@link Named} per key. */
	static final class NamedFactory extends SharedObject.Factory<String, Named> {
		@Override
		protected Named newInstance(final String key, final Object... args) {
			return new Named(key);
		}
	}

	/**
	 * Expects the JSON object text and then the key; toObject throws IllegalArgumentException when
	 * the text is not an object.
	 */
	public static void main(final String[] args) {
		final JsonObject json = AdHocJson.toObject(args[0]);
		final String key = args[1];
		// This is the first match anywhere in source order, nested objects included, and null when
		// the key is absent.
		final Object value = json.get(key);
		System.out.println("get: " + value);
		System.out.println("getImmediate: " + json.getImmediate(key));
		for (final Iterator<Object> it = json.getAll(key); it.hasNext();)
			System.out.println("getAll: " + it.next());
		if (value instanceof JsonArray) {
			final JsonArray array = (JsonArray) value;
			System.out.println("size: " + array.size());
			for (int i = 0; i < array.size(); ++i)
				System.out.println("[" + i + "]: " + array.get(i));
		}

		final NamedFactory factory = new NamedFactory();
		final Named first = factory.getInstance(key);
		// A distinct but equal String still maps to the instance made for the first call, so this
		// prints true.
		final Named second = factory.getInstance(new String(key));
		final Named other = factory.getInstance(key + "2");
		System.out.println(first + " same as " + second + ": " + (first == second));
		System.out.println(first + " same as " + other + ": " + (first == other));
	}
}
