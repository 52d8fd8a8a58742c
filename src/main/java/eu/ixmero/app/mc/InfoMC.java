/*
 * Answers uid lookups against GlobalContext.config: an info's display name, the uids of a group
 * info's children, and a controller's password.
 */
package eu.ixmero.app.mc;

import eu.ixmero.context.GlobalContext;
import eu.ixmero.info.DeviceGroupInfo;
import eu.ixmero.info.Info;
import eu.ixmero.info.controllerinfo.ClimatixJSONControllerInfo;

import org.apache.commons.collections4.CollectionUtils;

public class InfoMC implements MC.Impl {

    @Override
    public void init() {
        MC.on("info::name", this::getName);
        MC.on("info::children", this::getChildren);
        MC.on("info::password", this::getControllerPassword);
    }

    private String getName(String uid) {
        Info info = GlobalContext.config.findInfo(uid);

        if (info != null) {
            return info.getName();
        } else {
            // An unknown uid gives the literal "N/A" instead of null.
            return "N/A";
        }
    }

    private String getChildren(String uid) {
        // The cast requires uid to name a DeviceGroupInfo; any other info type fails with
        // ClassCastException.
        DeviceGroupInfo info = (DeviceGroupInfo) GlobalContext.config.findInfo(uid);
        return MC.valueOf(CollectionUtils.collect(info.iterator(), Info::getUid));
    }

    private String getControllerPassword(String uid) {
        Info info = GlobalContext.config.getController(uid);
        if (info instanceof ClimatixJSONControllerInfo) {
            return ((ClimatixJSONControllerInfo) info).getPassword();
        }
        // Controllers that are not Climatix JSON controllers yield null.
        return null;
    }
}
