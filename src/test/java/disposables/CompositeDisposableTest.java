/*
 * Checks the container rules of CompositeDisposable. Remove disposes what it takes out, delete
 * only detaches it, and after dispose any new add is refused and disposed on the spot. Failures
 * thrown by members during dispose are collected, not allowed to stop the loop: several arrive as
 * one RxJava CompositeException, and a single one is rethrown bare.
 */
package disposables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.exceptions.CompositeException;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CompositeDisposableTest {

    @Test
    public void addRemoveDeleteAndDispose() {
        CompositeDisposable composite = new CompositeDisposable();
        Disposable removed = Disposable.empty();
        Disposable deleted = Disposable.empty();
        Disposable kept = Disposable.empty();
        Disposable stranger = Disposable.empty();
        assertTrue(composite.add(removed));
        assertTrue(composite.add(deleted));
        assertTrue(composite.add(kept));
        // Remove disposes the member it takes out, while delete detaches it without disposing.
        assertTrue(composite.remove(removed));
        assertTrue(removed.isDisposed());
        assertTrue(composite.delete(deleted));
        assertFalse(deleted.isDisposed());
        // An object that was never added is neither found nor disposed.
        assertFalse(composite.remove(stranger));
        assertFalse(stranger.isDisposed());

        // Dispose reaches only what is still held: kept is disposed and the deleted one is not.
        composite.dispose();
        assertTrue(composite.isDisposed());
        assertTrue(kept.isDisposed());
        assertFalse(deleted.isDisposed());
        Disposable late = Disposable.empty();
        // After dispose, add returns false and disposes the newcomer at once.
        assertFalse(composite.add(late));
        assertTrue(late.isDisposed());
        // The container is empty after dispose, so delete finds nothing.
        assertFalse(composite.delete(kept));
    }

    @Test
    public void errorsWhileDisposingAreGatheredOrRethrownAlone() {
        RuntimeException first = new IllegalStateException("first");
        RuntimeException second = new IllegalArgumentException("second");
        CompositeDisposable two = new CompositeDisposable();
        Disposable last = Disposable.empty();
        two.add(Disposable.fromAction(() -> { throw first; }));
        two.add(Disposable.fromAction(() -> { throw second; }));
        two.add(last);
        // Both throwing members run and the third is still disposed; the two errors arrive in add
        // order inside one CompositeException.
        CompositeException gathered = assertThrows(CompositeException.class, two::dispose);
        assertEquals(Arrays.asList(first, second), gathered.getExceptions());
        assertTrue(last.isDisposed());

        CompositeDisposable one = new CompositeDisposable();
        one.add(Disposable.fromAction(() -> { throw first; }));
        // A single failure is rethrown as the same instance, not wrapped.
        assertSame(first, assertThrows(IllegalStateException.class, one::dispose));
    }
}
