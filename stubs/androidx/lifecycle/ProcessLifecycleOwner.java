// Stand-in for androidx.lifecycle-process's ProcessLifecycleOwner (its AAR is not served here). The
// process's lifecycle moves when handleLifecycleEvent is called and tells each observer.
package androidx.lifecycle;

import java.util.ArrayList;
import java.util.List;

public class ProcessLifecycleOwner implements LifecycleOwner {
    private static final ProcessLifecycleOwner INSTANCE = new ProcessLifecycleOwner();

    private final ProcessLifecycle lifecycle = new ProcessLifecycle();

    public static ProcessLifecycleOwner get() {
        return INSTANCE;
    }

    @Override
    public ProcessLifecycle getLifecycle() {
        return lifecycle;
    }

    public final class ProcessLifecycle extends Lifecycle {
        private final List<LifecycleObserver> observers = new ArrayList<>();
        private State state = State.CREATED;

        @Override
        public void addObserver(LifecycleObserver observer) {
            observers.add(observer);
        }

        @Override
        public void removeObserver(LifecycleObserver observer) {
            observers.remove(observer);
        }

        @Override
        public State getCurrentState() {
            return state;
        }

        public void handleLifecycleEvent(Event event) {
            state = event.getTargetState();
            for (LifecycleObserver observer : new ArrayList<>(observers)) {
                if (observer instanceof LifecycleEventObserver) {
                    ((LifecycleEventObserver) observer).onStateChanged(ProcessLifecycleOwner.this, event);
                } else if (observer instanceof DefaultLifecycleObserver) {
                    DefaultLifecycleObserver o = (DefaultLifecycleObserver) observer;
                    // onCreate and onDestroy are never called on such observers in this stub.
                    if (event == Event.ON_START) {
                        o.onStart(ProcessLifecycleOwner.this);
                    } else if (event == Event.ON_STOP) {
                        o.onStop(ProcessLifecycleOwner.this);
                    } else if (event == Event.ON_RESUME) {
                        o.onResume(ProcessLifecycleOwner.this);
                    } else if (event == Event.ON_PAUSE) {
                        o.onPause(ProcessLifecycleOwner.this);
                    }
                }
            }
        }
    }
}
