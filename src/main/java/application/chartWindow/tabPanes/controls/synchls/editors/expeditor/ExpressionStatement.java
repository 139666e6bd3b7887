/*
 * Splits a statement of the form "name = expression" at its first '=' into a result variable name
 * and an EvalEx Expression built with a QExpressionConfiguration. The caller then asks for the
 * expression to be validated. parseExpression must run before validate, because validate reports
 * "Expression not generated" while the expression field is still null. Both methods record
 * failures in errorMsg, which is read through getErrorMsg.
 */
package application.chartWindow.tabPanes.controls.synchls.editors.expeditor;

import com.ezylang.evalex.Expression;
import com.ezylang.evalex.config.ExpressionConfiguration;
import com.ezylang.evalex.parser.ParseException;
import com.elsano.qc.channelFunctions.evalex.QExpressionConfiguration;

public class ExpressionStatement {

    private final String expressionStatement;
    private String errorMsg;
    private String resultVarName;
    private Expression expression;


    public ExpressionStatement(final String expressionStatement) {
        this.expressionStatement = expressionStatement;

    }


    public boolean parseExpression() {
        // errorMsg is reset to "OK" at the start of every parse, and validate leaves it unchanged
        // when it succeeds.
        errorMsg = "OK";

        // the first '=' separates the result variable from the expression
        int equalSignIndex = expressionStatement.indexOf("=");
        if (equalSignIndex == -1) {
            errorMsg = "Missing = sign";
            return false;
        }
        // Variable name is the trimmed part to the left of the equal sign
        resultVarName = expressionStatement.substring(0, equalSignIndex);
        resultVarName = resultVarName.trim();
        if (resultVarName.isEmpty()) {
            errorMsg = "No result variable specified left hand side of the = sign";
            return false;
        }

        // Expression is the trimmed part to the right of the equal sign
        String afterEquals = expressionStatement.substring(equalSignIndex + 1);
        afterEquals = afterEquals.trim();
        QExpressionConfiguration qExpressionConfiguration = new QExpressionConfiguration();
        ExpressionConfiguration expressionConfiguration = qExpressionConfiguration.getConfiguration();

        // parseExpression does no further check on the right-hand side, so it returns true even
        // when that side is empty; syntax problems surface only in validate.
        expression = new Expression(afterEquals, expressionConfiguration);
        return true;
    }


    public boolean validate() {
        if (expression == null) {
            errorMsg = "Expression not generated";
            return false;
        }
        try {
            // A ParseException's message is appended to errorMsg so the caller can show why
            // validation failed.
            expression.validate();
        } catch (ParseException exception) {
            errorMsg = "Expression failed a validation test - reason: " + exception.getMessage();
            return false;
        }
        return true;
    }

    public String getResultVarName() {
        return resultVarName;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

}
