// Stand-in for androidx.lifecycle-process's ProcessLifecycleOwner: the lifecycle of the whole
// process. It is CREATED once init(...) has run (AppCompatActivity.onCreate calls it), goes to
// STARTED (ON_START) when the first activity starts and back to CREATED (ON_STOP) when the last
// one stops; a stop for a configuration change (the activity is recreated) is not reported.
// Observers get their @OnLifecycleEvent methods (no arguments) called by reflection; a new
// observer is first brought up to the current state (ON_CREATE, then ON_START if started).
// Only activities started after init are counted. A new Application (as Robolectric makes per
// test) starts the tracking afresh, dropping earlier observers.
package androidx.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Counts the started activities of the attached Application, sending ON_START on the first start
 * and ON_STOP on the last stop. Unlike androidx's owner, it never reaches RESUMED and never sends
 * ON_RESUME or ON_PAUSE. It detects a configuration change with isChangingConfigurations, where
 * androidx instead delays the stop events by a short timeout.
 */
public class ProcessLifecycleOwner implements LifecycleOwner {
    private static final ProcessLifecycleOwner INSTANCE = new ProcessLifecycleOwner();

    private final ProcessLifecycle lifecycle = new ProcessLifecycle();
    private Application application;
    private int startedCount;
    private boolean stopSkippedForConfigChange;

    private ProcessLifecycleOwner() {
    }

    public static LifecycleOwner get() {
        return INSTANCE;
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    // Init hook: starts tracking the activities of the context's Application (once per Application).
    public static void init(Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext instanceof Application) {
            INSTANCE.attach((Application) appContext);
        }
    }

    private synchronized void attach(Application app) {
        if (app == application) {
            return;
        }
        application = app;
        startedCount = 0;
        stopSkippedForConfigChange = false;
        lifecycle.reset();
        app.registerActivityLifecycleCallbacks(new Tracker(app));
    }

    private class Tracker implements Application.ActivityLifecycleCallbacks {
        private final Application app;

        Tracker(Application app) {
            this.app = app;
        }

        @Override
        public void onActivityStarted(Activity activity) {
            if (app != application) {
                return;
            }
            startedCount++;
            if (startedCount == 1) {
                if (stopSkippedForConfigChange) {
                    stopSkippedForConfigChange = false;
                } else {
                    lifecycle.moveTo(Lifecycle.State.STARTED, Lifecycle.Event.ON_START);
                }
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (app != application || startedCount == 0) {
                return;
            }
            startedCount--;
            if (startedCount == 0) {
                if (activity.isChangingConfigurations()) {
                    stopSkippedForConfigChange = true;
                } else {
                    lifecycle.moveTo(Lifecycle.State.CREATED, Lifecycle.Event.ON_STOP);
                }
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    }

    private static class ProcessLifecycle extends Lifecycle {
        private final List<LifecycleObserver> observers = new ArrayList<LifecycleObserver>();
        private State state = State.INITIALIZED;

        synchronized void reset() {
            observers.clear();
            state = State.CREATED;
        }

        @Override
        public void addObserver(LifecycleObserver observer) {
            State current;
            synchronized (this) {
                if (observers.contains(observer)) {
                    return;
                }
                observers.add(observer);
                current = state;
            }
            if (current.isAtLeast(State.CREATED)) {
                dispatch(observer, Event.ON_CREATE);
            }
            if (current.isAtLeast(State.STARTED)) {
                dispatch(observer, Event.ON_START);
            }
        }

        @Override
        public synchronized void removeObserver(LifecycleObserver observer) {
            observers.remove(observer);
        }

        @Override
        public synchronized State getCurrentState() {
            return state;
        }

        void moveTo(State newState, Event event) {
            List<LifecycleObserver> targets;
            synchronized (this) {
                state = newState;
                targets = new ArrayList<LifecycleObserver>(observers);
            }
            for (LifecycleObserver observer : targets) {
                dispatch(observer, event);
            }
        }

        // Calls the observer's no-argument methods annotated for this event or for ON_ANY.
        @SuppressWarnings("deprecation")
        private static void dispatch(LifecycleObserver observer, Event event) {
            for (Class<?> type = observer.getClass(); type != null && type != Object.class;
                    type = type.getSuperclass()) {
                for (Method method : type.getDeclaredMethods()) {
                    OnLifecycleEvent annotation = method.getAnnotation(OnLifecycleEvent.class);
                    // Androidx also calls annotated methods that take the LifecycleOwner (and, for
                    // ON_ANY, the event), along with the callbacks of DefaultLifecycleObserver and
                    // LifecycleEventObserver. Here only annotated methods with no arguments are
                    // called.
                    if (annotation == null || method.getParameterTypes().length != 0) {
                        continue;
                    }
                    if (annotation.value() != event && annotation.value() != Event.ON_ANY) {
                        continue;
                    }
                    try {
                        method.setAccessible(true);
                        method.invoke(observer);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    } catch (InvocationTargetException e) {
                        Throwable cause = e.getCause();
                        if (cause instanceof RuntimeException) {
                            throw (RuntimeException) cause;
                        }
                        if (cause instanceof Error) {
                            throw (Error) cause;
                        }
                        throw new RuntimeException(cause);
                    }
                }
            }
        }
    }
}
