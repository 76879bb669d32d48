package functions;

/**
 * A functional interface that has the {@link #get()} method throwing  {@link Throwable}.
 *
 * @param <T> the result type
 */
@FunctionalInterface
public interface ThrowingSupplier<T> {

    /**
     * Takes no input; callers must catch or declare Throwable when invoking it.
     */
    T get() throws Throwable;
}
