/*
 * Wraps Observable.timer: nothing is scheduled until subscription, and disposing cancels the
 * pending emission.
 */
package timer;

import io.reactivex.rxjava3.core.Observable;

import java.util.concurrent.TimeUnit;

public final class Timers {

    private Timers() {
    }

    /** Emits 0L once after the delay, on RxJava's computation scheduler. */
    public static Observable<Long> timer(long delay, TimeUnit unit) {
        return Observable.timer(delay, unit);
    }
}
