package functions;

/**
 * A functional interface that has the {@link #accept(Object)} method throwing {@link Throwable}.
 *
 * @param <T> the first input type
 */
@FunctionalInterface
public interface ThrowingConsumer<T> {

    /**
     * Returns no result; callers must catch or declare any Throwable, checked ones included.
     */
    void accept(T t) throws Throwable;
}
