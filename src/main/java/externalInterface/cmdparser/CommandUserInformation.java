package externalInterface.cmdparser;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.List;

/**
 * This class provides functionality related to generation of user information for the Commands handled by CommandParser.
 */
public final class CommandUserInformation {

    /**
     *  Command parser this User Information is related to
     */
    private CommandParser commandParser;

////////////////////////////////////////////////////////////////////////////////
    /**
     *  Constructs Command User Information for the given Command Parser
     *
     * @param commandParser     Command Parser to construct command user information for
     */
    public CommandUserInformation(final CommandParser commandParser) {

        // The parser is stored as given, so the listings reflect its commands at the time each
        // method is called.
        this.commandParser = commandParser;
    }

////////////////////////////////////////////////////////////////////////////////
    /**
     *  Returns multi-line String containing index for every Command supported by this command parser.
     *  Every line in this multi-line String is prepared using Command.commandIndex(). 
     *  Commands are sorted using CommandComparator.
     *
     * @return      Returns multi-line String containing index for every Command supported by this command parser.
     * @see CommandComparator
     */
    public String fullCommandIndex() {

        StringBuilder sb = new StringBuilder();
        Commands commands = commandParser.getCommands();
        List<Command> commandsList = commands.getCommands();
        // This sorts the list returned by getCommands in place, which may reorder the command list
        // held by the parser itself.
        commandsList.sort(new CommandComparator());
        int numCommands = commandsList.size();
        for (int i = 0; i < numCommands; i++) {
            Command command = commandsList.get(i);
            String commandIndex = command.commandIndex();
            sb.append(commandIndex);
            // No newline follows the last entry, and an empty command list gives an empty string.
            if (i != numCommands - 1) sb.append("\n");
        }
        return sb.toString();
    }

////////////////////////////////////////////////////////////////////////////////
    /**
     *  Returns multi-line String containing full summary for every Command supported by this command parser.
     *  Every line in this multi-line String is prepared using Command.fullCommandSummary(). 
     *  Commands are sorted using CommandComparator.
     *
     * @return      Returns multi-line String containing full summary for every Command supported by this command parser.
     * @see CommandComparator
     */
    public String fullCommandSummary() {

        StringBuilder sb = new StringBuilder();
        Commands commands = commandParser.getCommands();
        List<Command> commandsList = commands.getCommands();
        // Same in-place sort as fullCommandIndex, so both listings use the same order.
        commandsList.sort(new CommandComparator());
        int numCommands = commandsList.size();
        for (int i = 0; i < numCommands; i++) {
            Command command = commandsList.get(i);
            String fullCommandSummary = command.fullCommandSummary();
            sb.append(fullCommandSummary);
            // Entries are separated, not terminated, by newlines; println below adds the final
            // one.
            if (i != numCommands - 1) sb.append("\n");
        }
        return sb.toString();
    }

////////////////////////////////////////////////////////////////////////////////
    /**
     *  Writes command summary and/or command index to file 
     *
     * @param file                  Full path name of file to write to 
     * @param header                Multi-line header to write to file 
     * @param commandSummary        Indicates if command summary needs to be written to file
     * @param commandIndex          Indicates if command index needs to be written to file
     *
     * @return                      True on sucess; false otherwise
     */
    public boolean toFile(final String file, final String header, final boolean commandSummary, 
            final boolean commandIndex) {

        //
        // Save to file
        //
        
        try (PrintWriter out = new PrintWriter(file)) { 

            // A null header is skipped; a header containing line breaks is written unchanged.
            if (header != null) out.println(header);

            if (commandSummary) {
                out.println("*** Commands ***");
                out.println();
                String fullCommandSummary = fullCommandSummary();
                out.println(fullCommandSummary);
            }

            if (commandIndex) {
                // The blank line separates the index from the summary when both are written.
                out.println();
                out.println("*** Command Index ***");
                out.println();
                String fullCommandIndex = fullCommandIndex();
                out.println(fullCommandIndex);
            }

        } catch (FileNotFoundException exception) { 
            // The PrintWriter constructor throws this when the file cannot be created or opened;
            // later write errors go unreported because PrintWriter records them without throwing.
            return false;
        }

        // True means only that the file was opened; if neither flag is set, only the header is
        // written.
        return true;
    }

}
