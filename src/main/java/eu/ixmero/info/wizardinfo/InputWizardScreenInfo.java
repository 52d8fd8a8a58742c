/*
 * Screen that asks for a single value, holding a prompt text and one Parameter that carries the
 * value's mapping, data type and current value.
 */
package eu.ixmero.info.wizardinfo;

import eu.ixmero.info.InfoListener;

public class InputWizardScreenInfo extends WizardScreenInfo {

    private String text;
    private ChoiceWizardScreenInfo.Parameter parameter;

    public InputWizardScreenInfo(String name) {
        super(name);
    }

    @Override
    public void initialize() {
        super.initialize();

        // Creates an empty Parameter when none exists, then forwards the parameter's changes to
        // this screen's notifyChange.
        if (parameter == null)
            parameter = new ChoiceWizardScreenInfo.Parameter();

        parameter.addListener(InfoListener.create((e) -> notifyChange()));
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        notifyChange();
    }

    public ChoiceWizardScreenInfo.Parameter getParameter() {
        return parameter;
    }
}
