/*
 * Deprecated thermostat device built on three fixed states: position 0 is reduced, 1 is comfort
 * and 2 is scheduled. It also holds comfort and reduced temperature limits, precisions, a unit and
 * a scheduler uid. The flat id, label, icon and color fields only seed those states: initialize
 * creates the states from them when the list is empty, and after that the per-state getters and
 * setters work on the states. Four bindings of its own (operation mode read and write, comfort
 * value, reduced value) replace the inherited read and write bindings, and it is not Modbus
 * capable.
 */
package eu.ixmero.info.deviceinfo;

import eu.ixmero.binding.BindingInfo;
import eu.ixmero.info.TopologyInfo;
import eu.ixmero.register.DataType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

@Deprecated
public class ThermostatDeviceInfo extends StatesDeviceInfo<EnumStateInfo> {
    private static final long serialVersionUID = 4593362826626047522L;

    /**
     * Indexes into the state list. They hold because initialize adds the three states in exactly
     * this order.
     */
    public static final int REDUCED_POS = 0;
    public static final int COMFORT_POS = 1;
    public static final int SCHEDULE_POS = 2;

    /**
     * Seed values for the states, read only by initialize when it has to create them.
     */
    private String readReducedId;
    private String readComfortId;
    private String readScheduledId;
    private String writeReducedId;
    private String writeComfortId;
    private String writeScheduledId;

    private String reducedLabel;
    private String comfortLabel;
    private String scheduledLabel;

    private String reducedIcon;
    private String comfortIcon;
    private String scheduledIcon;

    private String reducedColor;
    private String comfortColor;
    private String scheduledColor;

    public String unit;

    /**
     * Public fields, so code that writes them directly skips the change notice the setters send.
     */
    public Double reducedMinTemp;
    public Double comfortMinTemp;

    public Double reducedMaxTemp;
    public Double comfortMaxTemp;

    /* About target temperatures (reduced and comfort) */
    public Double reducedReadPrecision;
    public Double reducedWritePrecision;
    public Double comfortReadPrecision;
    public Double comfortWritePrecision;

    /* About the schedule */
    public String schedulerUid;

    /**
     * These four replace the inherited bindings in getBindings, getAllBindings, getReadBinding and
     * getWriteBinding.
     */
    public BindingInfo operationModeReadBinding;
    public BindingInfo operationModeWriteBinding;

    public BindingInfo reducedValueBinding;
    public BindingInfo comfortValueBinding;

    private ThermostatDeviceInfo(String label) {
        super(label);
    }

    /* Min and Max temperatures */
    public Double getReducedMinTemp() {
        return reducedMinTemp;
    }

    public void setReducedMinTemp(Double reducedMinTemp) {
        // Notifies only when the value actually changes. ObjectUtils.equals treats two nulls as
        // equal, so setting null over null is silent.
        if (!ObjectUtils.equals(this.reducedMinTemp, reducedMinTemp)) {
            this.reducedMinTemp = reducedMinTemp;
            notifyChange();
        }
    }

    public Double getReducedMaxTemp() {
        return reducedMaxTemp;
    }

    public void setReducedMaxTemp(Double reducedMaxTemp) {
        if (!ObjectUtils.equals(this.reducedMaxTemp, reducedMaxTemp)) {
            this.reducedMaxTemp = reducedMaxTemp;
            notifyChange();
        }
    }

    public Double getComfortMinTemp() {
        return comfortMinTemp;
    }

    public void setComfortMinTemp(Double comfortMinTemp) {
        if (!ObjectUtils.equals(this.comfortMinTemp, comfortMinTemp)) {
            this.comfortMinTemp = comfortMinTemp;
            notifyChange();
        }
    }

    public Double getComfortMaxTemp() {
        return comfortMaxTemp;
    }

    public void setComfortMaxTemp(Double comfortMaxTemp) {
        if (!ObjectUtils.equals(this.comfortMaxTemp, comfortMaxTemp)) {
            this.comfortMaxTemp = comfortMaxTemp;
            notifyChange();
        }
    }

    @Override
    public void initialize() {
        // super.initialize must run first, because it creates the list and the listener that
        // addState relies on.
        super.initialize();
        // A non-empty list, such as one restored with the object, is kept, and the seed fields are
        // then ignored.
        if (getStates().isEmpty()) {
            // Each state is built from its stored read id, write id and label. addState appends,
            // so these three calls fix positions 0, 1 and 2.
            addState(new EnumStateInfo(readReducedId, writeReducedId, reducedLabel));
            addState(new EnumStateInfo(readComfortId, writeComfortId, comfortLabel));
            addState(new EnumStateInfo(readScheduledId, writeScheduledId, scheduledLabel));

            // Icons and colors are set after the adds, through the positions that were just
            // created.
            getStateAtPosition(REDUCED_POS).setIcon(reducedIcon);
            getStateAtPosition(COMFORT_POS).setIcon(comfortIcon);
            getStateAtPosition(SCHEDULE_POS).setIcon(scheduledIcon);
            getStateAtPosition(REDUCED_POS).setColor(reducedColor);
            getStateAtPosition(COMFORT_POS).setColor(comfortColor);
            getStateAtPosition(SCHEDULE_POS).setColor(scheduledColor);
        }
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        if (!ObjectUtils.equals(this.unit, unit)) {
            this.unit = unit;
            notifyChange();
        }
    }

    public String getSchedulerUid() {
        return schedulerUid;
    }

    public void setSchedulerUid(String schedulerUid) {
        if (!ObjectUtils.equals(this.schedulerUid, schedulerUid)) {
            this.schedulerUid = schedulerUid;
            notifyChange();
        }
    }

    @Override
    public List<TopologyInfo.GuiType> getSupportedGuiTypes() {
        return Collections.singletonList(TopologyInfo.GuiType.THERMOSTAT_SWITCH_DEFAULT);
    }

    /*
     * Getters and setters
     */
    public String getReadReducedId() {
        // Requires initialize to have created the states, since getStateAtPosition returns null
        // for a missing position.
        return getStateAtPosition(REDUCED_POS).getReadId();
    }

    public void setReadReducedId(String readReducedId) {
        // Writes into the state itself; the seed field readReducedId stays unchanged.
        getStateAtPosition(REDUCED_POS).setReadId(readReducedId);
    }

    public String getReadComfortId() {
        return getStateAtPosition(COMFORT_POS).getReadId();
    }

    public void setReadComfortId(String readComfortId) {
        getStateAtPosition(COMFORT_POS).setReadId(readComfortId);
    }

    public String getReadScheduledId() {
        return getStateAtPosition(SCHEDULE_POS).getReadId();
    }

    public void setReadScheduledId(String readScheduledId) {
        getStateAtPosition(SCHEDULE_POS).setReadId(readScheduledId);
    }

    public String getWriteReducedId() {
        return getStateAtPosition(REDUCED_POS).getWriteId();
    }

    public void setWriteReducedId(String writeReducedId) {
        getStateAtPosition(REDUCED_POS).setWriteId(writeReducedId);
    }

    public String getWriteComfortId() {
        return getStateAtPosition(COMFORT_POS).getWriteId();
    }

    public void setWriteComfortId(String writeComfortId) {
        getStateAtPosition(COMFORT_POS).setWriteId(writeComfortId);
    }

    public String getWriteScheduledId() {
        return getStateAtPosition(SCHEDULE_POS).getWriteId();
    }

    public void setWriteScheduledId(String writeScheduledId) {
        getStateAtPosition(SCHEDULE_POS).setWriteId(writeScheduledId);
    }

    public String getReducedIcon() {
        return getStateAtPosition(REDUCED_POS).getIcon();
    }

    public void setReducedIcon(String reducedIcon) {
        getStateAtPosition(REDUCED_POS).setIcon(reducedIcon);
    }

    public String getComfortIcon() {
        return getStateAtPosition(COMFORT_POS).getIcon();
    }

    public void setComfortIcon(String comfortIcon) {
        getStateAtPosition(COMFORT_POS).setIcon(comfortIcon);
    }

    public String getSchedulerIcon() {
        return getStateAtPosition(SCHEDULE_POS).getIcon();
    }

    public void setScheduledIcon(String scheduleIcon) {
        getStateAtPosition(SCHEDULE_POS).setIcon(scheduleIcon);
    }

    public String getReducedColor() {
        return getStateAtPosition(REDUCED_POS).getColor();
    }

    public void setReducedColor(String reducedColor) {
        getStateAtPosition(REDUCED_POS).setColor(reducedColor);
    }

    public String getComfortColor() {
        return getStateAtPosition(COMFORT_POS).getColor();
    }

    public void setComfortColor(String comfortColor) {
        getStateAtPosition(COMFORT_POS).setColor(comfortColor);
    }

    public String getScheduledColor() {
        return getStateAtPosition(SCHEDULE_POS).getColor();
    }

    public void setScheduledColor(String scheduledColor) {
        getStateAtPosition(SCHEDULE_POS).setColor(scheduledColor);
    }

    public Double getReducedReadPrecision() {
        return reducedReadPrecision;
    }

    public void setReducedReadPrecision(Double reducedReadPrecision) {
        if (!ObjectUtils.equals(this.reducedReadPrecision, reducedReadPrecision)) {
            this.reducedReadPrecision = reducedReadPrecision;
            notifyChange();
        }
    }

    public Double getReducedWritePrecision() {
        return reducedWritePrecision;
    }

    public void setReducedWritePrecision(Double reducedWritePrecision) {
        if (!ObjectUtils.equals(this.reducedWritePrecision, reducedWritePrecision)) {
            this.reducedWritePrecision = reducedWritePrecision;
            notifyChange();
        }
    }

    public Double getComfortReadPrecision() {
        return comfortReadPrecision;
    }

    public void setComfortReadPrecision(Double comfortReadPrecision) {
        if (!ObjectUtils.equals(this.comfortReadPrecision, comfortReadPrecision)) {
            this.comfortReadPrecision = comfortReadPrecision;
            notifyChange();
        }
    }

    public Double getComfortWritePrecision() {
        return comfortWritePrecision;
    }

    public void setComfortWritePrecision(Double comfortWritePrecision) {
        if (!ObjectUtils.equals(this.comfortWritePrecision, comfortWritePrecision)) {
            this.comfortWritePrecision = comfortWritePrecision;
            notifyChange();
        }
    }

    @Override
    public boolean hasWidgetStyle() {
        return true;
    }

    @Override
    public List<BindingInfo> getBindings() {
        // Fixed set of four bindings. Unlike the inherited version, it does not drop a write
        // binding for read-only devices.
        List<BindingInfo> bindingInfos = new ArrayList<>();
        bindingInfos.add(operationModeReadBinding);
        bindingInfos.add(operationModeWriteBinding);
        bindingInfos.add(comfortValueBinding);
        bindingInfos.add(reducedValueBinding);
        return bindingInfos;
    }

    @Override
    public List<BindingInfo> getAllBindings() {
        // Same contents as getBindings, so all four bindings count in both views.
        return getBindings();
    }

    public BindingInfo getReducedBinding() {
        return reducedValueBinding;
    }

    public BindingInfo getComfortBinding() {
        return comfortValueBinding;
    }

    public String getReducedLabel() {
        return getStateAtPosition(REDUCED_POS).getLabel();
    }

    public String getComfortLabel() {
        return getStateAtPosition(COMFORT_POS).getLabel();
    }

    public String getScheduledLabel() {
        return getStateAtPosition(SCHEDULE_POS).getLabel();
    }

    @Override
    public BindingInfo getReadBinding() {
        // Code that uses getReadBinding through the base type gets the operation mode read
        // binding, not the inherited readBinding field.
        return operationModeReadBinding;
    }

    @Override
    public BindingInfo getWriteBinding() {
        return operationModeWriteBinding;
    }

    @Override
    protected void initializeBindings() {
        // super still creates the inherited read and write bindings, even though this class never
        // returns them.
        super.initializeBindings();
        // Each binding is created only when missing, so existing ones survive. Only the operation
        // mode read binding is built with true as its second argument.
        if (operationModeReadBinding == null)
            operationModeReadBinding = new BindingInfo("OperationModeReadValue", true);
        if (operationModeWriteBinding == null)
            operationModeWriteBinding = new BindingInfo("OperationModeWriteValue", false);
        if (comfortValueBinding == null)
            comfortValueBinding = new BindingInfo("ComfortValue", false);
        if (reducedValueBinding == null)
            reducedValueBinding = new BindingInfo("ReducedValue", false);
    }

    @Override
    public List<DataType> getSupportedModbusDataTypes() {
        // Returns null instead of a list, consistent with isModbusCapable returning false.
        return null;
    }

    @Override
    public boolean isModbusCapable() {
        return false;
    }
}
