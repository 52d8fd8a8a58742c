/*
 * A topology entry that points to another Info by uid; setController can re-point it to a matching
 * Info under a different controller.
 */
package eu.ixmero.info;

import eu.ixmero.config.ProjectConfig;

public class ShortcutInfo extends TopologyInfo {
    private static final long serialVersionUID = -3430766991425702230L;

    private String target;

    public ShortcutInfo(String name) {
        super(name);
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
        notifyChange();
    }

    public void setController(String newControllerUid, ProjectConfig config) {
        Info oldTarget = config.findInfo(target);
        Info target = findSimilarInfo(oldTarget, config, newControllerUid);
        // The target changes only when a match is found and differs from the current one;
        // otherwise the old uid stays.
        if (target != null && target != oldTarget) {
            setTarget(target.getUid());
        }
    }
}
