/*
 * Wraps an iterator as a sequential, ordered stream of unknown size.
 */
package egr.asotils.helper;

import java.util.Iterator;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * A helper to convert between container types.
 */
public abstract class TypeConverter {
	/**
	 * Creates a sequential stream of the remaining elements of an iterator.
	 *
	 * @param iterator the iterator, consumed by the stream
	 * @param <T>      the element type
	 * @return the stream in the order of the iterator
	 */
	public static <T> Stream<T> iteratorToStream(Iterator<? extends T> iterator) {
		// Nothing is read until a terminal operation runs, and the stream shares the iterator, so
		// it runs only once and the iterator must not be advanced elsewhere.
		return StreamSupport.stream(Spliterators.spliteratorUnknownSize(iterator, Spliterator.ORDERED), false);
	}
}
