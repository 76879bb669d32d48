package functions;

/**
 * A marker interface over two input types; it declares no methods.
 *
 * @param <T1> the first input type
 * @param <T2> the second input type
 */
public interface ThrowingBiMarker<T1, T2> {

}
