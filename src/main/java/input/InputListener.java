package input;

import com.ro.mapping.base.protocol.InputEvent;

/**
 * Listener of mapped gamepad input from the key-mapping service.
 */
public interface InputListener {

    boolean onInputEvent(InputEvent event);

    class Adapter implements InputListener {
        @Override
        public boolean onInputEvent(InputEvent event) {
            return false;
        }
    }
}
