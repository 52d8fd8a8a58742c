/*
 * Builds a read-only device whose three read-only StringDeviceInfo children hold the parts of a
 * signature, and keeps the children's controller id in step with its own.
 */
package eu.ixmero.info.deviceinfo;

import eu.ixmero.info.ChangeType;
import eu.ixmero.info.TopologyInfo;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

/**
 * This DeviceInfo contains 3 StringDeviceInfos, such they represent parts of the signature.
 *
 */
public class SignatureDeviceInfo extends MultiStringDeviceInfo {

    private static final long serialVersionUID = -114416278274897259L;

    public SignatureDeviceInfo(String name) {
        super(name);
        this.setReadonly(true);
    }

    @Override
    public void initialize() {
        super.initialize();

        // Only a device with no children gets the parts; for uid abc they receive uids abc-1,
        // abc-2 and abc-3, and each addChild fires its own change notification.
        if (children.isEmpty()) {
            for (int i : new int[]{1, 2, 3}) {
                StringDeviceInfo deviceInfo = new StringDeviceInfo("Signature part " + i);
                deviceInfo.setUid(getUid() + "-" + i);
                deviceInfo.getReadBinding().setLabel("Signature part " + i);
                deviceInfo.setReadonly(true);
                addChild(deviceInfo);
            }
        }
    }

    @Override
    public List<TopologyInfo.GuiType> getSupportedGuiTypes() {
        return Arrays.asList(TopologyInfo.GuiType.HIDDEN_REFRESHED);
    }

    @Override
    public void setControllerId(String controllerId) {
        // The new id is pushed to every child, and MAPPING is notified only when the id actually
        // changes.
        if (!ObjectUtils.equals(this.controllerId, controllerId)) {
            this.controllerId = controllerId;

            for (StringDeviceInfo child : children) {
                child.setControllerId(controllerId);
            }

            notifyChange(ChangeType.MAPPING);
        }
    }

    @Override
    public String getControllerId() {
        // Unlike the parent, which returns null, this returns the stored id.
        return this.controllerId;
    }
}
