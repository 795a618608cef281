/* Stand-in for the Microsoft SignalR Java client: a future whose callbacks run on the main looper. */
package microsoft.aspnet.signalr.client;

import java.util.ArrayList;
import java.util.List;

public class SignalRFuture<V> {
    private final List<Action<V>> doneActions = new ArrayList<Action<V>>();
    private final List<ErrorCallback> errorCallbacks = new ArrayList<ErrorCallback>();
    private volatile boolean completed;
    private V result;
    private Throwable error;

    /** Runs action with the result, at once (posted) if the future has already completed. */
    public SignalRFuture<V> done(Action<V> action) {
        synchronized (this) {
            if (!completed) {
                doneActions.add(action);
                return this;
            }
        }
        if (error == null) {
            runDone(action);
        }
        return this;
    }

    /** Runs callback on failure, at once (posted) if the future has already failed. */
    public SignalRFuture<V> onError(ErrorCallback callback) {
        synchronized (this) {
            if (!completed) {
                errorCallbacks.add(callback);
                return this;
            }
        }
        if (error != null) {
            runError(callback, error);
        }
        return this;
    }

    public boolean isDone() {
        return completed;
    }

    /** For the library: completes the future; later calls are ignored. */
    public void complete(V value) {
        List<Action<V>> actions;
        synchronized (this) {
            if (completed) {
                return;
            }
            completed = true;
            result = value;
            actions = new ArrayList<Action<V>>(doneActions);
        }
        for (Action<V> action : actions) {
            runDone(action);
        }
    }

    /** For the library: fails the future; later calls are ignored. */
    public void fail(Throwable throwable) {
        synchronized (this) {
            if (completed) {
                return;
            }
            completed = true;
            error = throwable;
        }
        reportError(throwable);
    }

    private void reportError(Throwable throwable) {
        List<ErrorCallback> callbacks;
        synchronized (this) {
            callbacks = new ArrayList<ErrorCallback>(errorCallbacks);
        }
        for (ErrorCallback callback : callbacks) {
            runError(callback, throwable);
        }
    }

    private void runDone(final Action<V> action) {
        Platform.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    action.run(result);
                } catch (Exception e) {
                    // Like the real library, an exception thrown by a done action is reported
                    // to the error callbacks.
                    reportError(e);
                }
            }
        });
    }

    private static void runError(final ErrorCallback callback, final Throwable throwable) {
        Platform.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                callback.onError(throwable);
            }
        });
    }
}
