package obvilia;

import go.Seq;

import java.util.Arrays;

/**
 * Describes the current session.
 */
public final class Session implements Seq.Proxy {
    private final int refnum;

    static {
        Obvilia.touch();
    }

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /** Creates a new measurement session. */
    public Session(SessionConfig config) {
        this.refnum = __NewSession(config);
        Seq.trackGoRef(refnum, this);
    }

    private static native int __NewSession(SessionConfig config);

    Session(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    /** Performs the check-in. */
    public native CheckInInfo checkIn(Context ctx, CheckInConfig config) throws Exception;

    /** Discovers where the user is located. */
    public native GeolocateResults geolocate(Context ctx) throws Exception;

    /**
     * Fetches a new list of resources only if those
     * in use are outdated.
     */
    public native void maybeUpdateResources(Context ctx) throws Exception;

    /** Returns a new context */
    public native Context newContext();

    /** @see #newContext */
    public native Context newContextWithTimeout(long timeout);

    /** Submits measurement to the backends */
    public native SubmitMeasurementResults submit(Context ctx, String measurement) throws Exception;

    /** Runs a Web Connectivity experiment */
    public native WebConnectivityResults webConnectivity(Context ctx, WebConnectivityConfig config) throws Exception;

    /** Fetches the list of URLs to test */
    public native URLListResult fetchURLList(Context ctx, URLListConfig config) throws Exception;

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof Session)) {
            return false;
        }
        Session other = (Session) o;
        return true;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {
        });
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Session").append("{");
        return b.append("}").toString();
    }
}
