/*
 * Keeps a lazily created list of disposables so they can be disposed together. add, delete and
 * remove change the list while holding the object's monitor. dispose sets the volatile flag once,
 * detaches the list and then disposes each entry outside the lock. Once disposed, the container
 * stays disposed: add disposes the incoming item at once and returns false, and delete and remove
 * return false.
 */
package disposables;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.disposables.DisposableContainer;
import io.reactivex.rxjava3.exceptions.CompositeException;
import io.reactivex.rxjava3.exceptions.Exceptions;
import io.reactivex.rxjava3.internal.util.ExceptionHelper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/**
 * A disposable container that holds onto multiple other disposables in a list.
 */
public final class CompositeDisposable implements Disposable, DisposableContainer {

    /** The list of resources. */
    List<Disposable> disposables;

    /** Set to true if already disposed. */
    volatile boolean disposed;

    @Override
    public boolean remove(Disposable disposable) {
        // The item is disposed only if it was still in the list, so an item this container never
        // held is left untouched.
        if (delete(disposable)) {
            disposable.dispose();
            return true;
        }
        return false;
    }

    @Override
    public boolean delete(Disposable disposable) {
        Objects.requireNonNull(disposable, "Disposable item is null");
        // An unlocked read of the volatile flag skips locking once disposed; the check is repeated
        // inside the lock because dispose may run in between.
        if (disposed) {
            return false;
        }
        synchronized (this) {
            if (disposed) {
                return false;
            }
            List<Disposable> list = disposables;
            // List.remove uses equals and drops only the first match, so an item added twice is
            // still held once.
            if (list == null || !list.remove(disposable)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean add(Disposable disposable) {
        Objects.requireNonNull(disposable, "d is null");
        if (!disposed) {
            synchronized (this) {
                if (!disposed) {
                    List<Disposable> list = disposables;
                    if (list == null) {
                        list = new LinkedList<>();
                        disposables = list;
                    }
                    list.add(disposable);
                    return true;
                }
            }
        }
        // Reached only when the container is already disposed: the item is disposed right away
        // instead of being stored.
        disposable.dispose();
        return false;
    }

    @Override
    public void dispose() {
        if (disposed) {
            return;
        }
        List<Disposable> list;
        synchronized (this) {
            if (disposed) {
                return;
            }
            disposed = true;
            list = disposables;
            // Clearing the field inside the lock lets exactly one caller take the list; its
            // entries are disposed after the lock is released.
            disposables = null;
        }
        disposeAll(list);
    }

    /**
     * Dispose the contents of the list by suppressing non-fatal
     * Throwables per Disposable and collecting them in a list which
     * is then thrown as a CompositeException.
     * @param list the list of Disposables to dispose in order
     */
    void disposeAll(List<Disposable> list) {
        if (list == null) {
            return;
        }

        List<Throwable> errors = null;

        for (Disposable disposable : list) {
            try {
                disposable.dispose();
            } catch (Throwable ex) {
                // Fatal errors propagate at once; others are collected so the remaining entries
                // are still disposed. One error is rethrown through ExceptionHelper.wrapOrThrow,
                // and two or more are thrown together as a CompositeException.
                Exceptions.throwIfFatal(ex);
                if (errors == null) {
                    errors = new ArrayList<>();
                }
                errors.add(ex);
            }
        }
        if (errors != null) {
            if (errors.size() == 1) {
                throw ExceptionHelper.wrapOrThrow(errors.get(0));
            }
            throw new CompositeException(errors);
        }
    }

    @Override
    public boolean isDisposed() {
        return disposed;
    }

}
