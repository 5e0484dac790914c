/*
 * Wraps a configuration object that lives on the native side and is known to Java only by a
 * reference number registered with Seq. The constructors either create a fresh native object or
 * adopt an existing reference, and every getter and setter is a native call on that object.
 * equals, hashCode and toString read all eight settings through those getters, so they reflect the
 * native values at the moment of the call rather than any Java-side copy.
 */
package obvilia;

import go.Seq;

import java.util.Arrays;

/**
 * Represents the session config.
 */
public final class SessionConfig implements Seq.Proxy {
    /**
     * Handle to the native object; the Java instance holds no settings of its own, so every
     * property access goes through this number.
     */
    private final int refnum;

    static {
        // Touching Obvilia forces its static initializer to run Seq.touch and _init before any
        // native method of this class can be called.
        Obvilia.touch();
    }

    /**
     * Adds a native-side reference for this handle and returns the number, so the object can be
     * passed across the boundary and stay alive there.
     */
    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Adopts a reference that already exists natively, for example when native code hands back a
     * config; tracking it ties the native object's lifetime to this Java wrapper.
     */
    SessionConfig(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    /**
     * Allocates a new native config through __New and then tracks it the same way the adopting
     * constructor does.
     */
    public SessionConfig() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    /** Directory containing the assets. */
    public final native String getAssetsDir();

    /** @see #getAssetsDir */
    public final native void setAssetsDir(String assetsDir);

    /** Used to emit log messages. */
    public final native Logger getLogger();

    /** @see #getLogger */
    public final native void setLogger(Logger logger);

    /**
     * URL of the OONI probe service to use.
     */
    public final native String getProbeServicesURL();

    /** @see #getProbeServicesURL */
    public final native void setProbeServicesURL(String probeServicesURL);

    /** The software name. */
    public final native String getSoftwareName();

    /** @see #getSoftwareName */
    public final native void setSoftwareName(String softwareName);

    /** The software version. */
    public final native String getSoftwareVersion();

    /** @see #getSoftwareVersion */
    public final native void setSoftwareVersion(String softwareVersion);

    /** Directory where to store the state. */
    public final native String getStateDir();

    /** @see #getStateDir */
    public final native void setStateDir(String stateDir);

    /** Directory for temporary files. */
    public final native String getTempDir();

    /** @see #getTempDir */
    public final native void setTempDir(String tempDir);

    /** Whether to enable verbose logging. */
    public final native boolean getVerbose();

    /** @see #getVerbose */
    public final native void setVerbose(boolean verbose);

    /**
     * Two wrappers are equal when all eight settings match, even if they hold different reference
     * numbers; each side costs one native call per getter.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof SessionConfig)) {
            return false;
        }
        SessionConfig other = (SessionConfig) o;
        // Strings are compared null-safely: both null counts as equal, and one null against a
        // value does not.
        String assetsDir = getAssetsDir();
        String otherassetsDir = other.getAssetsDir();
        if (assetsDir == null) {
            if (otherassetsDir != null)
                return false;
        } else if (!assetsDir.equals(otherassetsDir)) {
            return false;
        }
        // Logger equality is whatever the logger's own equals decides; a wrapped native logger
        // does not override it, so it compares by identity.
        Logger logger = getLogger();
        Logger otherlogger = other.getLogger();
        if (logger == null) {
            if (otherlogger != null)
                return false;
        } else if (!logger.equals(otherlogger)) {
            return false;
        }
        String probeServicesURL = getProbeServicesURL();
        String otherprobeServicesURL = other.getProbeServicesURL();
        if (probeServicesURL == null) {
            if (otherprobeServicesURL != null)
                return false;
        } else if (!probeServicesURL.equals(otherprobeServicesURL)) {
            return false;
        }
        String softwareName = getSoftwareName();
        String othersoftwareName = other.getSoftwareName();
        if (softwareName == null) {
            if (othersoftwareName != null)
                return false;
        } else if (!softwareName.equals(othersoftwareName)) {
            return false;
        }
        String softwareVersion = getSoftwareVersion();
        String othersoftwareVersion = other.getSoftwareVersion();
        if (softwareVersion == null) {
            if (othersoftwareVersion != null)
                return false;
        } else if (!softwareVersion.equals(othersoftwareVersion)) {
            return false;
        }
        String stateDir = getStateDir();
        String otherstateDir = other.getStateDir();
        if (stateDir == null) {
            if (otherstateDir != null)
                return false;
        } else if (!stateDir.equals(otherstateDir)) {
            return false;
        }
        String tempDir = getTempDir();
        String othertempDir = other.getTempDir();
        if (tempDir == null) {
            if (othertempDir != null)
                return false;
        } else if (!tempDir.equals(othertempDir)) {
            return false;
        }
        if (getVerbose() != other.getVerbose())
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same eight values that equals compares, with verbose boxed to a Boolean, so
        // equal configs yield equal hashes.
        return java.util.Arrays.hashCode(new Object[] {
            getAssetsDir(),
            getLogger(),
            getProbeServicesURL(),
            getSoftwareName(),
            getSoftwareVersion(),
            getStateDir(),
            getTempDir(),
            getVerbose()
        });
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        // Every field is followed by a comma, including the last, so the output ends like
        // "Verbose:false,}".
        b.append("SessionConfig").append("{");
        b.append("AssetsDir:").append(getAssetsDir()).append(",");
        b.append("Logger:").append(getLogger()).append(",");
        b.append("ProbeServicesURL:").append(getProbeServicesURL()).append(",");
        b.append("SoftwareName:").append(getSoftwareName()).append(",");
        b.append("SoftwareVersion:").append(getSoftwareVersion()).append(",");
        b.append("StateDir:").append(getStateDir()).append(",");
        b.append("TempDir:").append(getTempDir()).append(",");
        b.append("Verbose:").append(getVerbose()).append(",");
        return b.append("}").toString();
    }
}
