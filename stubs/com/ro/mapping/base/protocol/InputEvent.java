// Stand-in for the key-mapping SDK's InputEvent: a mapped gamepad key press or release (data only).
package com.ro.mapping.base.protocol;

public class InputEvent {

    /** The key: "A", "HOME", ... */
    public String id;
    public boolean pressing;

    public InputEvent(String id, boolean pressing) {
        this.id = id;
        this.pressing = pressing;
    }

    public boolean isPressing() {
        return pressing;
    }
}
