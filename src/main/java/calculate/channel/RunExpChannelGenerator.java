/*
 * Runs ExpressionChannel.generate on its own thread, then passes the success flag to the dialog's
 * postGenerate through JavaFXUtilities.runOnFxThread.
 */
package calculate.channel;

import com.elsano.qc.jfxutils.JavaFXUtilities;

public class RunExpChannelGenerator implements Runnable
{
    private final ExpressionChannelDialog expressionChannelDialog;
    private final ExpressionChannel expressionChannel;

    public RunExpChannelGenerator(ExpressionChannelDialog expressionChannelDialog,ExpressionChannel expressionChannel)
    {
        this.expressionChannelDialog = expressionChannelDialog;
        this.expressionChannel = expressionChannel;
    }

    @Override
    public void run() {

        boolean generateOK = expressionChannel.generate();

        JavaFXUtilities.runOnFxThread(() -> expressionChannelDialog.postGenerate(generateOK));
    }
}
