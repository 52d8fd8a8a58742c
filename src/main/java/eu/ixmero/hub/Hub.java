/*
 * Static state and message types for talking to hubs on the local network. findHubs asks the
 * platform's hub supplier from GlobalContext once and caches the result in a shared static set
 * until clearListCache drops it; both methods are synchronized on the class, so a search and a
 * clear never interleave. The nested request body classes carry values read from the UI's JSON:
 * StaticIpParamsRequestBody checks its own fields and reports the outcome as a ValidationInfo, and
 * isValidPassword applies the password rule to a single string.
 */
package eu.ixmero.hub;

import eu.ixmero.cloudaccess.Http;
import eu.ixmero.context.GlobalContext;
import eu.ixmero.function.ThrowingSupplier;

import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import okhttp3.OkHttpClient;

import org.apache.commons.lang3.CharUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.net.util.SubnetUtils;

/**
 * Hubs in the local network and the bodies of their HTTP API (http://{address}:8080).
 */
public final class Hub {

    /** Client of the hub API, a plain http connection in the local network */
    public static final OkHttpClient HTTP_CLIENT = Http.createClient(
            false, true, true,
            false, false,
            5_000, 30_000);

    /** Last found hubs, null until the next search */
    private static Set<Info> hubs;

    /**
     * A hub found in the local network. All four fields take part in equals and hashCode.
     */
    public static final class Info {
        private final String id;
        private final String name;
        private final String address;
        private final int version;

        public Info(String id, String name, String address, int version) {
            this.id = id;
            this.name = name;
            this.address = address;
            this.version = version;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            // Every field must match, so the same hub reported with a changed name or version
            // counts as a different entry in the found set.
            Info info = (Info) o;
            return new EqualsBuilder()
                    .append(id, info.id)
                    .append(name, info.name)
                    .append(address, info.address)
                    .append(version, info.version)
                    .isEquals();
        }

        @Override
        public int hashCode() {
            return new HashCodeBuilder()
                    .append(id)
                    .append(name)
                    .append(address)
                    .append(version)
                    .toHashCode();
        }
    }

    /**
     * Answer of a hub call as sent to the UI.
     */
    public static final class HubResponse {
        private final boolean success;
        private final String message;
        private final String error;

        public HubResponse(boolean success, String message, String error) {
            this.success = success;
            this.message = message;
            this.error = error;
        }
    }

    /**
     * Result of a request body check; error is a translation key.
     */
    public static final class ValidationInfo {
        public final boolean isValid;
        public final String error;

        public ValidationInfo(boolean isValid, String error) {
            this.isValid = isValid;
            this.error = error;
        }
    }

    /**
     * Static IP settings of a WAN interface, read from the UI's JSON.
     */
    public static final class StaticIpParamsRequestBody {
        private String ipAddress;
        private String netmask;
        private String gateway;
        private String dns;

        /**
         * The address and the netmask must form a valid IPv4 subnet, the gateway must lie in it,
         * and a DNS server, if given, must be a valid IPv4 address.
         */
        public ValidationInfo validate() {
            // Any exception from the parser is turned into an invalid result, so validate returns
            // rather than throws, and only the first failing check is reported.
            SubnetUtils subnet;
            try {
                subnet = new SubnetUtils(ipAddress, netmask);
            } catch (Exception e) {
                return new ValidationInfo(false, "Invalid IP address or netmask");
            }
            try {
                if (!subnet.getInfo().isInRange(gateway))
                    return new ValidationInfo(false, "Gateway is not in the network");
            } catch (Exception e) {
                return new ValidationInfo(false, "Invalid gateway");
            }
            // The DNS server is optional: null or an empty string skips this check and the result
            // can still be valid.
            if (dns != null && !dns.isEmpty()) {
                try {
                    // Appending /32 lets the CIDR parser check a single address; the object is
                    // built only to see whether parsing fails.
                    new SubnetUtils(dns + "/32");
                } catch (Exception e) {
                    return new ValidationInfo(false, "Invalid DNS server");
                }
            }
            return new ValidationInfo(true, null);
        }
    }

    /**
     * Wi-Fi network to join, read from the UI's JSON.
     */
    public static final class WifiConnectRequestBody {
        private String ssid;
        private String password;
    }

    /**
     * New password of the hub's Wi-Fi.
     */
    public static final class WifiSetPasswordRequestBody {
        private final String newPassword;

        public WifiSetPasswordRequestBody(String newPassword) {
            this.newPassword = newPassword;
        }
    }

    /**
     * Hubs found by the platform, kept until {@link #clearListCache()}. Empty when the platform
     * has no hub search.
     */
    public static synchronized Set<Info> findHubs() throws UnsupportedFlavorException, IOException, InterruptedException {
        // Later calls return the cached set as is, so every caller shares the same instance until
        // clearListCache.
        if (hubs == null) {
            ThrowingSupplier<Set<Info>> supplier = GlobalContext.getHubInfoSupplier();
            // The empty set is not cached, so a supplier registered later is still asked on the
            // next call.
            if (supplier == null)
                return Collections.emptySet();
            // If the supplier throws, the exception propagates and the cache stays null, so the
            // next call searches again.
            hubs = supplier.get();
        }
        return hubs;
    }

    /**
     * Synchronized like findHubs, so a clear can't land between the null check and the assignment
     * there; the next findHubs call searches anew.
     */
    public static synchronized void clearListCache() {
        hubs = null;
    }

    /**
     * Same rule as the controller passwords: 8 to 15 characters with a lower and an upper case
     * letter, and a digit or a special character.
     */
    public static boolean isValidPassword(String password) {
        // Lengths 8 and 15 are both accepted; the length counts UTF-16 chars.
        if (password == null || password.length() < 8 || password.length() > 15)
            return false;
        boolean lower = false;
        boolean upper = false;
        boolean digit = false;
        boolean special = false;
        // Each flag only ever turns on, so the loop records which classes occur anywhere;
        // characters outside printable ASCII count toward the length but set no flag.
        for (int i = 0; i < password.length(); i++) {
            char c = password.charAt(i);
            lower |= CharUtils.isAsciiAlphaLower(c);
            upper |= CharUtils.isAsciiAlphaUpper(c);
            digit |= CharUtils.isAsciiNumeric(c);
            // Any printable ASCII character that is not a letter or digit counts as special,
            // including the space.
            special |= CharUtils.isAsciiPrintable(c) && !CharUtils.isAsciiAlphanumeric(c);
        }
        // Example: Abcdefgh has the length but neither a digit nor a special character, so it
        // fails; Abcdefg1 and Abcdefg! both pass, and abcdefg1 fails for lack of an upper case
        // letter.
        return lower && upper && (digit || special);
    }
}
