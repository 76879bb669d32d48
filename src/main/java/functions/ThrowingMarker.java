package functions;

/**
 * A marker interface that declares no methods.
 */
public interface ThrowingMarker {
}
