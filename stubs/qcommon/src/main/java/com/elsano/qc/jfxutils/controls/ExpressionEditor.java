// Replaces a class of the maker's library (expression editor control); written from its callers in the project.
package com.elsano.qc.jfxutils.controls;

import com.elsano.qc.channelFunctions.ExpEvaluatorType;
import com.elsano.qc.channelFunctions.ExpressionHandler;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;

/**
 * Edits a channel expression: sub-expressions "name=expr" on their own lines or separated by
 * semi-colons, the last one "exp=...". Optionally offers a "Validate" button that checks the
 * expression with its evaluator and shows the result, and a "Help" button.
 */
public class ExpressionEditor {

	private final ExpEvaluatorType expEvaluatorType;
	private final VBox vbox;
	private final TextArea expressionTextArea;
	private final ExpressionEditorHelpDialog helpDialog;
	private TextArea validationTextArea;

	/**
	 * @param expression       initial text
	 * @param includeValidator whether to show the "Expression Validation" section
	 * @param includeHelp      whether to show a "Help" button
	 * @param expEvaluatorType evaluator the expression is written for
	 * @param width            preferred width of the control
	 */
	public ExpressionEditor(String expression, boolean includeValidator, boolean includeHelp,
			ExpEvaluatorType expEvaluatorType, int width) {
		this.expEvaluatorType = expEvaluatorType;
		this.helpDialog = new ExpressionEditorHelpDialog();

		expressionTextArea = new TextArea(expression == null ? "" : expression);
		expressionTextArea.setFont(Font.font("Monospaced", 13.0));
		expressionTextArea.setPrefWidth(width);
		expressionTextArea.setPrefRowCount(5);
		expressionTextArea.setWrapText(true);

		TitledPane expressionPane = new TitledPane("Expression", expressionTextArea);
		expressionPane.setCollapsible(false);
		expressionPane.setAnimated(false);
		expressionPane.setPadding(new Insets(0.0, 0.0, 5.0, 0.0));

		vbox = new VBox();
		vbox.setPrefWidth(width);
		vbox.getChildren().add(expressionPane);

		if (includeValidator) {
			Button validateButton = new Button("Validate");
			validateButton.setOnAction(event -> validate());
			validationTextArea = new TextArea();
			validationTextArea.setEditable(false);
			validationTextArea.setWrapText(true);
			validationTextArea.setPrefRowCount(2);
			HBox.setHgrow(validationTextArea, javafx.scene.layout.Priority.ALWAYS);
			HBox validationBox = new HBox(10.0, validateButton, validationTextArea);
			validationBox.setAlignment(Pos.TOP_LEFT);
			TitledPane validationPane = new TitledPane("Expression Validation", validationBox);
			validationPane.setCollapsible(false);
			validationPane.setAnimated(false);
			validationPane.setPadding(new Insets(0.0, 0.0, 5.0, 0.0));
			vbox.getChildren().add(validationPane);
			expressionTextArea.textProperty().addListener((observable, oldValue, newValue) -> validationTextArea.clear());
		}

		if (includeHelp) {
			Button helpButton = new Button("Help");
			helpButton.setOnAction(event -> helpDialog.show(helpButton));
			HBox helpBox = new HBox(helpButton);
			helpBox.setAlignment(Pos.CENTER_RIGHT);
			vbox.getChildren().add(helpBox);
		}
	}

	public VBox getVBox() {
		return vbox;
	}

	public ExpressionEditorHelpDialog getHelpDialog() {
		return helpDialog;
	}

	public void setExpression(String expression) {
		expressionTextArea.setText(expression == null ? "" : expression);
	}

	/**
	 * The expression with the editor's line breaks turned back into semi-colons, e.g.
	 * "a=ch0-ch1" and "exp=a*ch2" on two lines give "a=ch0-ch1;exp=a*ch2".
	 */
	public String getExpression() {
		StringBuilder sb = new StringBuilder();
		for (String line : expressionTextArea.getText().split("\\R")) {
			String s = line.trim();
			if (s.isEmpty()) {
				continue;
			}
			if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ';') {
				sb.append(';');
			}
			sb.append(s);
		}
		return sb.toString();
	}

	/**
	 * Whether anything beyond an empty "exp=" has been entered.
	 */
	public boolean isExpression() {
		String s = getExpression().replaceAll("\\s+", "");
		while (s.endsWith(";")) {
			s = s.substring(0, s.length() - 1);
		}
		return !s.isEmpty() && !s.equals("exp=");
	}

	public void setMouseTransparent(boolean mouseTransparent) {
		vbox.setMouseTransparent(mouseTransparent);
	}

	private void validate() {
		String reason = isExpression() ? ExpressionHandler.validate(getExpression(), expEvaluatorType)
				: "No expression has been entered";
		validationTextArea.setStyle(reason == null ? "-fx-text-fill: green;" : "-fx-text-fill: red;");
		validationTextArea.setText(reason == null ? "The expression is valid" : reason);
	}
}
