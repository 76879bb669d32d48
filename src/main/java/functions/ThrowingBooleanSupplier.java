package functions;

/**
 * A functional interface that has the {@code getBoolean} method that throws {@link Throwable}.
 */
@FunctionalInterface
public interface ThrowingBooleanSupplier {

    /**
     * The primitive result avoids boxing; any Throwable, checked ones included, may escape.
     */
    boolean getBoolean() throws Throwable;
}
