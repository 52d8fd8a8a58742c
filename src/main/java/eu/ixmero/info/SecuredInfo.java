/*
 * A named object with per-role access levels, kept in a map keyed by role uid, plus a deprecated,
 * trimmed secret string. setPermission keeps the map sparse: DEFAULT or null removes an entry, and
 * a map left empty is set back to null. setPermissions and importFrom copy a whole map instead.
 * Readers tell apart an unset map (null), a missing role (DEFAULT, through the RoleInfo overload)
 * and a stored level.
 */
package eu.ixmero.info;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.lang3.ObjectUtils;

public class SecuredInfo extends NamedInfo {
    private static final long serialVersionUID = -3431756991315712330L;

    @Deprecated
    private String secret;
    private Map<String, Access> permissions;//role UID

    public SecuredInfo(String name) {
        super(name);
    }

    @Deprecated
    public String getSecret() {
        return secret;
    }

    @Deprecated
    public void setSecret(String secret) {
        if (secret != null) {
            secret = secret.trim();
        }
        if (!ObjectUtils.equals(this.secret, secret)) {
            this.secret = secret;
            notifyChange();
        }
    }

    /**
     * Return unmodifiableMap or null
     */
    public Map<String, Access> getPermissions() {
        if (permissions == null) {
            return null;
        }
        return Collections.unmodifiableMap(permissions);
    }

    public boolean hasNonDefaultPermissions() {
        if (permissions == null) {
            return false;
        }
        // A map set through setPermissions may still hold DEFAULT values, so having entries does
        // not by itself mean overrides exist.
        return IterableUtils.matchesAny(permissions.values(), e -> e != Access.DEFAULT);
    }

    public Access getPermission(String uid) {
        if (permissions == null) {
            return null;
        }
        return permissions.get(uid);
    }

    /**
     * @return Returns stored access or DEFAULT or null if permissions map is not initialized
     */
    public Access getPermission(RoleInfo role) {
        if (permissions == null) {
            return null;
        }
        if (role == null) {
            // A null role is looked up under the NOT_LOGGED_IN role's uid. Unlike the branch
            // below, it returns null, not DEFAULT, when that uid has no entry.
            return permissions.get(RoleInfo.NOT_LOGGED_IN.getUid());
        }
        return permissions.containsKey(role.getUid()) ? permissions.get(role.getUid()) : Access.DEFAULT;
    }

    public void setPermission(RoleInfo role, Access access) {
        if (role != null) {
            setPermission(role.getUid(), access);
        }
    }

    public void setPermissions(Map<String, Access> permissions) {
        // Copied so that later edits to the caller's map do not reach this object; DEFAULT entries
        // are kept as given.
        this.permissions = permissions != null ? new HashMap<>(permissions) : null;
        notifyChange();
    }

    public void setPermission(String uid, Access access) {
        if (access == Access.DEFAULT || access == null) {
            if (permissions != null) {
                permissions.remove(uid);
                if (permissions.isEmpty()) {
                    permissions = null;
                }
            }
        } else {
            if (permissions == null) {
                permissions = new HashMap<>();
            }
            permissions.put(uid, access);
        }
        notifyChange();
    }

    public void importFrom(SecuredInfo si) {
        setName(si.getName());
        // secret and permissions are assigned directly, so only setName and the final call notify
        // listeners. The map is copied, not shared with si.
        this.secret = si.secret;
        this.permissions = si.permissions != null ? new HashMap<>(si.permissions) : null;
        notifyChange();
    }//importFrom
}
