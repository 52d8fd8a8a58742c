package eu.ixmero.function;

/**
 * Three param consumer, used for functional programming
 *
 * @param <T> first argument
 * @param <U> second argument
 * @param <V> third argument
 */
public interface TriConsumer<T, U, V> {


	/**
	 * Accept three values and performs operation upon them
	 * @param t first param
	 * @param u second param
	 * @param v third param
	 */
	void accept(T t, U u, V v);
}
