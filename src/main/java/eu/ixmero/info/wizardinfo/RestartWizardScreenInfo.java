/*
 * Screen holding one parameterSave flag, which reads as true until it is set.
 */
package eu.ixmero.info.wizardinfo;

public class RestartWizardScreenInfo extends WizardScreenInfo {

    private Boolean parameterSave;

    public RestartWizardScreenInfo(String name) {
        super(name);
    }

    public boolean getParameterSave() {
        if (parameterSave == null)
            return true;
        return parameterSave;
    }

    /**
     * Takes a primitive, so once the flag is set it cannot be returned to the unset state.
     */
    public void setParameterSave(boolean parameterSave) {
        this.parameterSave = parameterSave;
        notifyChange();
    }

}
