package functions;

/**
 * A functional interface that has the {@link #test(Object)} method throwing  {@link Throwable}.
 *
 * @param <T> the first input type
 */
@FunctionalInterface
public interface ThrowingPredicate<T> {

    /**
     * The primitive boolean result avoids boxing; callers must handle any Throwable thrown here.
     */
    boolean test(T t) throws Throwable;
}
