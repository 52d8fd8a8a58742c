package eu.ixmero.cloudaccess.api2;

import com.google.gson.annotations.Expose;

import java.util.concurrent.TimeUnit;

/**
 * Version numbers and update related information
 */
public class VersionStatus extends CloudApiStatus {

    /**
     * Ordered by id alone. A null id on either side throws NullPointerException.
     */
    public static class VersionInfo implements Comparable<VersionInfo> {
        public final Integer id;
        public final String name;
        public final String info;
        public final String link;
        public final String storeLink;
        /** Release date in ms */
        public final Long date;

        /**
         * The id is boxed from an int, so an instance built here always has a non-null id.
         */
        public VersionInfo(int id, String name, String info, String link, String storeLink, Long date) {
            this.id = id;
            this.name = name;
            this.info = info;
            this.link = link;
            this.storeLink = storeLink;
            this.date = date;
        }

        @Override
        public int compareTo(VersionInfo other) {
            return id.compareTo(other.id);
        }
    }

    @Expose
    private final VersionInfo beta;
    @Expose
    private final VersionInfo stable;
    @Expose
    private final VersionInfo latest;

    public VersionStatus(boolean success, String message) {
        this(success, null, null, null, message);
    }

    public VersionStatus(boolean success, VersionInfo beta, VersionInfo stable, VersionInfo latest, String message) {
        super(success, message);
        this.beta = beta;
        this.stable = stable;
        this.latest = latest;
    }

    /** Info of the latest beta version of the software */
    public VersionInfo getBeta() {
        return beta;
    }

    /** Info of the latest stable version of the software */
    public VersionInfo getStable() {
        return stable;
    }

    /** Info of the latest version of the software */
    public VersionInfo getLatest() {
        return latest;
    }

    /** Returns true if a stable version newer than the software's current version is available */
    public boolean isNewerStableVersionAvailable() {
        // With 0 days, any stable release dated now or earlier counts.
        return isNewerStableVersionAvailable(0);
    }

    /**
     * Returns true if a stable version newer than the software's current version is available
     * @param stableRelease Minimum age of the release in days
     */
    public boolean isNewerStableVersionAvailable(int stableRelease) {
        // The checks short-circuit, so missing stable info, id or date gives false rather than
        // throwing. The id is compared with the numeric code, e.g. 30402 for 3.4.2. The date must
        // be at least stableRelease days old: with 7, a release from 3 days ago is not reported.
        return isSuccess() &&
                getStable() != null &&
                getStable().id != null &&
                getStable().id > Version.getCurrentVersionCode() &&
                getStable().date != null &&
                getStable().date <= System.currentTimeMillis() - TimeUnit.DAYS.toMillis(stableRelease);
    }

    /** Returns true if a latest version newer than the software's current version is available */
    public boolean isNewerLatestVersionAvailable() {
        // With 0 days, any latest release dated now or earlier counts.
        return isNewerLatestVersionAvailable(0);
    }

    /**
     * Returns true if a latest version newer than the software's current version is available
     * @param stableRelease Minimum age of the release in days
     */
    public boolean isNewerLatestVersionAvailable(int stableRelease) {
        // Same rules as the stable check, applied to the latest entry.
        return isSuccess() &&
                getLatest() != null &&
                getLatest().id != null &&
                getLatest().id > Version.getCurrentVersionCode() &&
                getLatest().date != null &&
                getLatest().date <= System.currentTimeMillis() - TimeUnit.DAYS.toMillis(stableRelease);
    }
}
