/*
 * A named user role that carries a password, a default access level and a session timeout. The
 * shared NOT_LOGGED_IN role has uid "everyone", and its default access is read from and written to
 * the global config instead of the role itself.
 */
package eu.ixmero.info;

import eu.ixmero.context.GlobalContext;

public class RoleInfo extends NamedInfo {
    private static final long serialVersionUID = 7982428866218941939L;

    public static final RoleInfo NOT_LOGGED_IN = new RoleInfo("Not logged in") {
        {
            setUid("everyone");
        }
        @Override
        public final Access getDefaultAccess() {
            return GlobalContext.config.getDefaultAccess();
        }
        @Override
        public final void setDefaultAccess(Access defaultAccess) {
            GlobalContext.config.setDefaultAccess(defaultAccess);
        }
    };

    private String password;
    private Access defaultAccess;
    private Long timeout;

    public RoleInfo(String name) {
        super(name);
    }

    @Override
    public String toString() {
        return getName() + " - " + getUid();
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
        notifyChange();
    }

    public Access getDefaultAccess() {
        // Both unset and DEFAULT resolve to READ_WRITE, so a regular role never reports DEFAULT to
        // callers.
        if (defaultAccess == null || defaultAccess == Access.DEFAULT) {
            return Access.READ_WRITE;
        }
        return defaultAccess;
    }

    public void setDefaultAccess(Access defaultAccess) {
        this.defaultAccess = defaultAccess;
        notifyChange();
    }

    /**
     * @return returns timeout. 0 means no timeout.
     */
    public Long getTimeout() {
        return timeout == null ? 0 : timeout;
    }

    /**
     * Setting 0 means no timeout
     * @param timeout timeout
     */
    public void setTimeout(Long timeout) {
        // 0 is stored as null, and getTimeout maps null back to 0, so both mean no timeout.
        if (timeout == 0) {
            timeout = null;
        }
        this.timeout = timeout;
        notifyChange();
    }
}
