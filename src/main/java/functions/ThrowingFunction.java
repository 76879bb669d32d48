package functions;

/**
 * A functional interface that has the {@link #apply(Object)} method throwing  {@link Throwable}.
 *
 * @param <T> the first input type
 * @param <R> the result type
 */
@FunctionalInterface
public interface ThrowingFunction<T, R> {

    /**
     * Single-argument mapping; callers must catch or declare Throwable, not just Exception.
     */
    R apply(T t) throws Throwable;
}
