/*
 * Callback contract for asking for a frame at a given long time.
 */
package app.callback;

public interface FrameRequester {

    void request(long time);

}
