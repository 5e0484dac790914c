package obvilia;

import go.Seq;

/**
 * Classes and functions to run OONI experiments from Java.
 */
public abstract class Obvilia {
    private Obvilia() {
    }

    private static native void _init();

    public static void touch() {
    }

    private static final class proxyExperimentCallbacks implements Seq.Proxy, ExperimentCallbacks {
        private final int refnum;

        @Override
        public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        proxyExperimentCallbacks(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }

        @Override
        public native void onProgress(double percentage, String message);
    }

    private static final class proxyLogger implements Seq.Proxy, Logger {
        private final int refnum;

        @Override
        public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        proxyLogger(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }

        @Override
        public native void debug(String s);

        @Override
        public native void info(String s);

        @Override
        public native void warn(String s);
    }

    /**
     * Sets the AtomicInt64 used to record how many
     * contexts are active.
     */
    public static native void setActiveContexts(AtomicInt64 activeContexts);

    /** @see #setActiveContexts */
    public static native AtomicInt64 getActiveContexts();

    /**
     * Sets the AtomicInt64 used to record how many
     * sessions are active.
     */
    public static native void setActiveSessions(AtomicInt64 activeSessions);

    /** @see #setActiveSessions */
    public static native AtomicInt64 getActiveSessions();

    /** Creates a new measurement session. */
    public static native Session newSession(SessionConfig config) throws Exception;

    /** Creates a new UUID4 and returns it as a string. */
    public static native String newUUID4();

    /** Starts a task */
    public static native Task startTask(String settings) throws Exception;

    static {
        Seq.touch();
        _init();
    }
}
