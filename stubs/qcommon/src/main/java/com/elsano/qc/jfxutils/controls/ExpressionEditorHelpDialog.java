// Replaces a class of the maker's library (expression editor help); written from its callers in the project.
package com.elsano.qc.jfxutils.controls;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;

import org.controlsfx.control.PopOver;

/**
 * Help on writing expressions for the {@link ExpressionEditor}, shown in a popover next to a node.
 */
public class ExpressionEditorHelpDialog {

	private PopOver popOver;

	/**
	 * Shows the help beside the owner node, or hides it when it is already showing.
	 */
	public void show(Node owner) {
		if (popOver == null) {
			build();
		}
		if (popOver.isShowing()) {
			popOver.hide();
		} else {
			popOver.show(owner);
		}
	}

	private void build() {
		TextArea textArea = new TextArea(helpText());
		textArea.setEditable(false);
		textArea.setWrapText(true);
		textArea.setPrefWidth(380.0);
		textArea.setPrefHeight(400.0);
		VBox vbox = new VBox(textArea);
		vbox.setPadding(new Insets(10.0));

		popOver = new PopOver(vbox);
		popOver.setTitle("Expression Editor Help");
		popOver.setHeaderAlwaysVisible(true);
		popOver.setAnimated(false);
		popOver.setDetachable(true);
		popOver.setHideOnEscape(true);
		popOver.setAutoHide(true);
		popOver.setArrowLocation(PopOver.ArrowLocation.LEFT_TOP);
	}

	private String helpText() {
		String text = "Expression Editor\n\n";
		text += "An expression computes one value from the channel variables (ch0, ch1, ... or the keys you chose). "
				+ "It is written as one or more statements of the form name=expression. The last statement must "
				+ "assign the result to exp, for example:\n\n";
		text += "exp=ch0*ch1\n\n";
		text += "Earlier statements define sub-expressions that later ones may use. Put each on its own line or end "
				+ "it with a semi-colon (;):\n\n";
		text += "a=ch0-ch1;\nexp=a*ch2\n\n";
		text += "Operators\n\n";
		text += "+  -  *  /  ^ (power) and brackets ( ). Division is decimal, so 1/2 is 0.5. Comparisons "
				+ "(<  <=  >  >=  ==  !=) joined with  &&  and  ||  make the condition of IF.\n\n";
		text += "Functions\n\n";
		text += "ABS(x), SQRT(x), LOG(x) (natural), LOG10(x), MIN(a,b,...), MAX(a,b,...), ROUND(x,decimals), "
				+ "FLOOR(x), CEILING(x), IF(condition,a,b). SIN, COS and TAN take degrees; SINR, COSR and TANR "
				+ "take radians.\n\n";
		text += "Validation\n\n";
		text += "Click \"Validate\" to check the expression before using it; when it cannot be parsed, the reason is "
				+ "shown next to the button.";
		return text;
	}
}
