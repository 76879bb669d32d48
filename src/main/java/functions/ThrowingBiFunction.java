package functions;

/**
 * A functional interface that has the {@link #apply(Object, Object)} method  throwing {@link Throwable}.
 * 函数式接口，它的接口方法apply() 申明可以抛出异常
 *
 * @param <T1> the first input type
 * @param <T2> the second input type
 * @param <R> the result type
 */
@FunctionalInterface
public interface ThrowingBiFunction<T1, T2, R> {

    /**
     * Any Throwable may escape, checked ones included, so callers must catch or declare it.
     */
    R apply(T1 t1, T2 t2) throws Throwable;
}
