/*
 * Wizard screen that holds nothing beyond the name passed to its base class.
 */
package eu.ixmero.info.wizardinfo;

public class FinishWizardScreenInfo extends WizardScreenInfo {

    protected FinishWizardScreenInfo(String name) {
        super(name);
    }
}
