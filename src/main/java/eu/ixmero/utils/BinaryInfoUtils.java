/*
 * Works out the effective access level of the logged-in roles and turns it into visibility, write
 * and enablement checks for topology items and alarm classes. Every check goes through getAccess,
 * which keeps the best result over all roles. For each role, a missing or DEFAULT permission is
 * resolved through the fallback info and then through the role's default access.
 */
package eu.ixmero.utils;

import eu.ixmero.context.GlobalContext;
import eu.ixmero.devices.TopologyItem;
import eu.ixmero.info.Access;
import eu.ixmero.info.RoleInfo;
import eu.ixmero.info.SecuredInfo;
import eu.ixmero.info.deviceinfo.BinaryDeviceInfo;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

/**
 * Access of the logged-in roles (GlobalContext.roles, where null stands for the not-logged-in
 * role) to items and alarm classes. An info's DEFAULT or missing permission falls back to the
 * given fallback info, then to the role's default access. The best access over all roles counts.
 * With no roles set, everything is allowed.
 */
public final class BinaryInfoUtils {

    /**
     * At least read access.
     */
    public static boolean isVisible(final TopologyItem item) {
        // No fallback info is passed here, so an unset item permission goes straight to the role's
        // default access.
        return getAccess(item.getInfo(), null) != Access.NONE;
    }

    /**
     * True when the item's permissions are set for any role.
     */
    public static boolean hasVisibilityState(final TopologyItem item) {
        return item.getInfo().hasNonDefaultPermissions();
    }

    /**
     * No write access.
     */
    public static boolean isDisabled(final TopologyItem item) {
        // Both read-only access and no access count as disabled.
        return getAccess(item.getInfo(), null) != Access.READ_WRITE;
    }

    /**
     * At least read access to the alarm class, whose unset permissions come from the default
     * class.
     */
    public static boolean isEnabled(final BinaryDeviceInfo classInfo, final BinaryDeviceInfo defaultClass) {
        return getAccess(classInfo, defaultClass) != Access.NONE;
    }

    /**
     * True when both carry the same permissions; no map and an empty map are the same.
     */
    public static boolean isEquivalent(final BinaryDeviceInfo first, final BinaryDeviceInfo second) {
        return Objects.equals(permissionsOf(first), permissionsOf(second));
    }

    private static Map<String, Access> permissionsOf(final SecuredInfo info) {
        Map<String, Access> permissions = info == null ? null : info.getPermissions();
        return permissions == null ? Collections.<String, Access>emptyMap() : permissions;
    }

    private static Access getAccess(final SecuredInfo info, final SecuredInfo fallback) {
        // A null role list allows everything. An empty list leaves best at NONE, so everything is
        // hidden and disabled.
        if (GlobalContext.roles == null) {
            return Access.READ_WRITE;
        }
        Access best = Access.NONE;
        for (RoleInfo role : GlobalContext.roles) {
            Access access = getAccess(info, fallback, role);
            // A higher ordinal counts as more access, so the declaration order of Access ranks the
            // levels. When one role gets NONE and another READ_WRITE, READ_WRITE wins.
            if (access.ordinal() > best.ordinal()) {
                best = access;
            }
        }
        return best;
    }

    private static Access getAccess(final SecuredInfo info, final SecuredInfo fallback, final RoleInfo role) {
        Access access = info == null ? null : info.getPermission(role);
        if ((access == null || access == Access.DEFAULT) && fallback != null) {
            access = fallback.getPermission(role);
        }
        if (access == null || access == Access.DEFAULT) {
            // A null entry in the role list stands for the not-logged-in role and gets that role's
            // default access.
            access = (role == null ? RoleInfo.NOT_LOGGED_IN : role).getDefaultAccess();
        }
        return access;
    }
}
