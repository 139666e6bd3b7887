package externalInterface.cmdparser;

import annotations.AnnotationTypes;

import com.elsano.qc.utils.Utilities;

/**
 * Class handles special commands - usually for backward compatability and other
 * legacy reasons.
 */
public final class SpecialCommands {

    /**
     * cmd parser we can set parsed cmd directly into
     */
    private CommandParser commandParser;


    /**
     * was special case handler
     */
    private boolean wasHandledAsSpecialCase;


    /**
     * Ctor
     *
     * @param commandParser cmd parser used to executed the determines command
     */
    public SpecialCommands(CommandParser commandParser) {
        this.commandParser = commandParser;
        wasHandledAsSpecialCase = false;
    }


    /**
     * Query if the command was handled as a special case
     *
     * @return true = yes
     */
    public boolean wasHandledAsSpecialCase() {
        return wasHandledAsSpecialCase;
    }


    /**
     * Handle special cases
     *
     * @param cmdString command string
     */
    public void handleSpecialCases(String cmdString) {
        // Reset on every call so a previous command's result cannot leak into this one.
        wasHandledAsSpecialCase = false;
        // The checks run in order and only the first match is handled, so help wins over echo,
        // annotate and comment.
        if (is_command_help(cmdString)) {
            handle_command_help(cmdString);
        } else if (is_legacy_echo(cmdString)) {
            handle_legacy_echo(cmdString);
        } else if (is_legacy_annotate(cmdString)) {
            handle_legacy_annotate(cmdString);
        } else if (is_legacy_comment(cmdString)) {
            handle_legacy_comment(cmdString);
        }
    }


    /**
     * Query if this is a command help request
     *
     * @param cmdString command string
     * @return true = is command help
     */
    private boolean is_command_help(String cmdString) {
        return isSpecialHelpCommand(cmdString);
    }


    /**
     * Gets command help
     *
     * @param cmdString command string
     */
    private void handle_command_help(String cmdString) {
        int helpIndex = cmdString.indexOf("$help");
        // The search starts after "$help", so this finds the dollar of the target command.
        int secondDollarIndex = cmdString.indexOf("$", helpIndex + "$help".length());
        if (secondDollarIndex == 1) {
            return;
        }
        // The substring keeps the leading dollar, so the target keeps its command prefix for
        // lookup.
        String otherCmdStr = cmdString.substring(secondDollarIndex);
        otherCmdStr = otherCmdStr.trim();
        if (!QPSCommandHandler.isCommand(otherCmdStr)) {
            return;
        }
        Command otherCommand = commandParser.getCommands().findCommand(otherCmdStr);
        if (otherCommand == null) {
            return;
        }
        String otherCommandSummary = otherCommand.fullCommandSummary();
        String helpCmdString = "$help";
        Command helpCmd = new Command(helpCmdString);
        helpCmd.setDescription("Help command");
        helpCmd.setQPSCommand(QPSCommandHandler.help());
        // The help command takes a single string argument, and the looked-up command's summary is
        // packed into its value.
        Argument helpArg0 = new Argument("type", 0, Argument.Type.STRING, "all");    // always will be the one argument
        helpCmd.arg(helpArg0);
        String typeValue = "commandArg=" + otherCommand.fullCommandString() + ", response=" + otherCommandSummary;
        helpArg0.setValue(typeValue);
        commandParser.setParsedCommand(helpCmd);
        wasHandledAsSpecialCase = true;
    }


    /**
     * Query if this is a legacy echo request
     *
     * @param cmdString command string
     * @return true = is legacy echo
     */
    private boolean is_legacy_echo(String cmdString) {
        if (cmdString.contains("$echo")) {
            return true;
        }
        return false;
    }


    /**
     * Handle legacy "echo" requests
     *
     * @param cmdString command string
     */
    private void handle_legacy_echo(String cmdString) {
        int echoIndex = cmdString.indexOf("$echo"); // there can be a #chan and a #dev really message string can be anything
        if (echoIndex != -1) {
            // The text must run past "$echo" plus one separator character, otherwise nothing
            // is left to echo.
            if (cmdString.length() <= echoIndex + "$echo".length() + 1) {
                return; // weird, no string at all
            }
            int numDoubleQuotes = Utilities.numberOccurrencesOf(cmdString, '\"');
            // Exactly two double quotes counts as a quoted argument, which the normal parser
            // handles.
            if (numDoubleQuotes == 2) {
                return; // this is a properly formatted $echo command
            }
            int stringIndex = cmdString.indexOf("string"); // look for a string argument
            int equalsIndex = cmdString.indexOf("=");
            // "string" and "=" can occur anywhere in the text, so any free text containing both is
            // also left to the normal parser.
            if (stringIndex != -1 && equalsIndex != -1) {
                return; // there is a string=... in the cmd text, appears to be well formatted $echo command
            }
            // Everything after "$echo" and one separator character becomes the echo text
            // unchanged.
            String argString = cmdString.substring(echoIndex + "$echo".length() + 1);
            String echoCmdString = "$echo";
            Command echoCmd = new Command(echoCmdString);
            echoCmd.setDescription("Echo command");
            echoCmd.setQPSCommand(QPSCommandHandler.echo());
            Argument echoArg0 = new Argument("string", 0, Argument.Type.STRING, null);    // always will be the one argument
            echoCmd.arg(echoArg0);
            echoArg0.setValue(argString);
            commandParser.setParsedCommand(echoCmd);
            wasHandledAsSpecialCase = true;
        }
    }


    /**
     * Query if this is a legacy annotate command string
     *
     * @param cmdString command string
     * @return true = yes
     */
    private boolean is_legacy_annotate(String cmdString) {
        if (!cmdString.contains("$annotate")) {
            return false;
        }
        // looking for time followed by XML text
        int annotateIndex = cmdString.indexOf("$annotate");
        // The search starts after the keyword, so "<<" before it does not count.
        int doubleAngleBracketsIndex = cmdString.indexOf("<<", annotateIndex + "$annotate".length());
        if (doubleAngleBracketsIndex == -1) {
            return false; // can't be XML text, need at least 2 characters '<<'
        }
        return true; // this is maybe a legacy annotate command
    }


    /**
     * Query if this is a legacy comment string
     *
     * @param cmdString command string
     * @return true = yes
     */
    private boolean is_legacy_comment(String cmdString) {
        if (!cmdString.contains("$comment")) {
            return false;
        }
        // looking for time followed by XML text
        int commentIndex = cmdString.indexOf("$comment");
        int doubleAngleBracketsIndex = cmdString.indexOf("<<", commentIndex + "$comment".length());
        if (doubleAngleBracketsIndex == -1) {
            return false; // can't be XML text, need at least 2 characters '<<'
        }
        return true; // this is maybe a legacy comment command
    }


    /**
     * Handles legacy annotate requests
     *
     * @param cmdString command string
     */
    private void handle_legacy_annotate(String cmdString) {
        int annotateIndex = cmdString.indexOf("$annotate");
        int doubleAngleBracketsIndex = cmdString.indexOf("<<", annotateIndex + "$annotate".length());

        // The XML text starts at "<<" and runs to the end. Whatever lies between the keyword and
        // "<<", trimmed, is taken as the time argument.
        String xmlText = cmdString.substring(doubleAngleBracketsIndex);
        String time = cmdString.substring(annotateIndex + "$annotate".length(), doubleAngleBracketsIndex);
        time = time.trim(); // remove whitespace if any
        String annotationCmdString = "$annotate";
        Command annotationCmd = new Command(annotationCmdString);
        // Annotate and comment share one handler, told apart by the command name and the
        // annotation type.
        annotationCmd.setQPSCommand(QPSCommandHandler.annotate_and_comment("$annotate", AnnotationTypes.ANNOTATION)); // set command handler
        Argument annotationArg0 = new Argument("time", 0, Argument.Type.STRING, null);    // time is always arg 0
        Argument annotationArg1 = new Argument("text", 1, Argument.Type.STRING, null);
        Arguments annotationArgs = new Arguments();
        annotationArgs.addArgument(annotationArg0);
        annotationArgs.addArgument(annotationArg1);
        annotationCmd.args(annotationArgs);
        annotationArg0.setValue(time);
        annotationArg1.setValue(xmlText);
        commandParser.setParsedCommand(annotationCmd);
        wasHandledAsSpecialCase = true;
    }


    /**
     * Handles legacy comment commands
     *
     * @param cmdString command string
     */
    private void handle_legacy_comment(String cmdString) {
        int commentIndex = cmdString.indexOf("$comment");
        int doubleAngleBracketsIndex = cmdString.indexOf("<<", commentIndex + "$comment".length());

        // Same layout as legacy annotate: the time is between the keyword and "<<", and the XML
        // runs to the end.
        String xmlText = cmdString.substring(doubleAngleBracketsIndex);
        String time = cmdString.substring(commentIndex + "$comment".length(), doubleAngleBracketsIndex);
        time = time.trim(); // remove whitespace if any
        String commentCmdString = "$comment";
        Command commentCmd = new Command(commentCmdString);
        commentCmd.setQPSCommand(QPSCommandHandler.annotate_and_comment("$comment", AnnotationTypes.COMMENT)); // set command handler
        Argument commentArg0 = new Argument("time", 0, Argument.Type.STRING, null);    // time is always arg 0
        Argument commentArg1 = new Argument("text", 1, Argument.Type.STRING, null);
        Arguments commentArgs = new Arguments();
        commentArgs.addArgument(commentArg0);
        commentArgs.addArgument(commentArg1);
        commentCmd.args(commentArgs);
        commentArg0.setValue(time);
        commentArg1.setValue(xmlText);
        commandParser.setParsedCommand(commentCmd);
        wasHandledAsSpecialCase = true;
    }


    /**
     * Query if the given command string is a special case help command
     *
     * @param cmdString command string
     * @return true = is special help case
     */
    public static boolean isSpecialHelpCommand(String cmdString) {
        if (!cmdString.contains("$help")) {
            return false;
        }
        // Exactly two dollar signs are required: one for "$help" and one for the target command.
        int numDollarSigns = Utilities.numberOccurrencesOf(cmdString, '$');
        if (numDollarSigns != 2) {
            return false; // wrong number of delimiters
        }
        int helpIndex = cmdString.indexOf("$help");
        int secondDollarIndex = cmdString.indexOf("$", helpIndex + "$help".length());
        if (secondDollarIndex == -1) {
            return false;
        }
        return true; // this is likely a $help $$Command
    }
}
