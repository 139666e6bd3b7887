/*
 * Maps a parameter's declared type to a concrete editor: a choice list, a validated text field or
 * an action button. The type is lowercased and trimmed first, so " Int " selects the numeric
 * editor. Any type that matches no case falls through to the name-validated text editor.
 */
package application.chartWindow.tabPanes.controls.synchls.editors;

import application.chartWindow.tabPanes.controls.synchls.ChannelFunction;
import application.chartWindow.tabPanes.controls.synchls.editors.expeditor.ActionEditor;
import application.chartWindow.tabPanes.controls.synchls.validators.NameUserInputValidator;
import application.chartWindow.tabPanes.controls.synchls.validators.TimeUserInputValidator;
import application.chartWindow.tabPanes.controls.synchls.validators.ValueUserInputValidator;
import application.chartWindow.tabPanes.controls.synchls.xml.Parameter;

import com.elsano.qc.utils.Magnitude;
import com.elsano.qc.utils.Utilities;

import java.util.List;

import properties.ConfigManager;

/**
 * Creates an editor for a synthetic channel parameter according to its type.
 * The types handled are:
 *
 * <ul>
 *     <li>string</li>
 *     <li>magnitude</li>
 *     <li>timewindow</li>
 *     <li>filter</li>
 *     <li>decimal</li>
 *     <li>int</li>
 *     <li>action</li>
 * </ul>
 *
 * Any other type is edited as a string.
 */
public class ValueEditorFactory {

    /**
     * Private constructor: the class offers only the static factory.
     */
    private ValueEditorFactory() {
    }

    public static ValueEditor createEditor(SyntheticChannelEditorDialog syntheticChannelEditorDialog, String selectedSubType, Parameter parameter) {
        // The name is trimmed before capitalising, so the label never carries the raw name's
        // surrounding spaces.
        String parameterName = Utilities.capitaliseFirstLetter(parameter.getName().trim());
        String parameterType = parameter.getType().toLowerCase().trim();
        String helpText = parameter.getDescription();
        ValueEditor valueEditor;

        switch (parameterType) {
            case "magnitude":
                List<String> magEditorValues = ChannelFunction.getPermittedMagnitudeEditorValuesWithoutAuto();
                // Set default magnitude value depending on the selected channel type.
                String defaultValue = Magnitude.UNIT.getDisplayName();
                // The null check allows callers to pass no subtype; the match ignores case, so
                // "Channel" or "CHANNEL" also select "Unit" as the default.
                if (selectedSubType != null && selectedSubType.equalsIgnoreCase("channel")) {
                    defaultValue = "Unit";
                }
                // The magnitude choices are passed as a ready list, whereas the filter case below
                // passes a method reference for its choices.
                valueEditor = new ChoiceValueEditor(parameterName, magEditorValues, defaultValue, ChannelFunction::getMagnitudeEditorValue, helpText);
                break;
            case "timewindow":
                valueEditor = new TextValueEditor(parameterName, new TimeUserInputValidator(), helpText);
                break;
            case "decimal":
            // decimal and int share one validator; this code draws no distinction between them.
            case "int":
                valueEditor = new TextValueEditor(parameterName, new ValueUserInputValidator(), helpText);
                break;
            case "filter":
                // Ensure the filter names are populated.
                ConfigManager.getInstance().getAppConfigManager().populateFilterNames();
                valueEditor = new ChoiceValueEditor(parameterName, ChannelFunction::getPermittedFilterEditorValues, "test", ChannelFunction::getFilterHeaderValue, helpText);
                break;
            case "action":
                valueEditor = new ActionEditor(syntheticChannelEditorDialog, parameterName, helpText);
                break;
            case "string":
            // "string" shares the default branch, so unknown types are handled exactly like
            // strings.
            default:
                // Supply default value when present.
                TextValueEditor textValueEditor = new TextValueEditor(parameterName, new NameUserInputValidator(true), helpText);
                // Only this branch applies a parameter's default value; setCurrentValue also
                // validates it, so a default that fails the name check is flagged straight away.
                if (parameter.hasDefaultValue()) {
                    textValueEditor.setCurrentValue(parameter.getDefaultValue());
                }
                valueEditor = textValueEditor;
                break;
        }
        return valueEditor;
    }
}
