package text;

/**
 * Provides static utility functions for working with {@link StringBuffer} objects.
 */
public final class StringBufferUtil {
	/**
	 * Constructs and returns a new StringBuffer from the given initial string.
	 * 
	 * @return the new StringBuffer instance.
	 */
	public static StringBuffer newBuffer(String initialString) {
		// A null initialString appends the four characters "null" rather than failing.
		return new StringBuffer().append(initialString);
	}
}
