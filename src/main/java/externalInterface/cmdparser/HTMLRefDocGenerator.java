/*
 * Builds one HTML command-reference page from the commands that a CommandParser supplies.
 * writeHtml sorts the command list and wraps each command in a FormattedCommand, which works out
 * its anchor and index entry up front. It then records every anchor in knownAnchors and writes, in
 * order, the head, the index, the detail sections for non-deprecated commands, and finally a
 * deprecated table followed by their details. The anchor set has to be complete before any content
 * is built, because appendSeeAlso checks it to decide whether a reference becomes a link.
 * writeToFile and main wrap writeHtml for file output, and most command text passes through
 * handleEscapes on the way out.
 */
package externalInterface.cmdparser;

import appBase.AppVersion;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Nothing ever clears knownAnchors, so anchors from one writeHtml call stay in the set for later
 * calls on the same instance.
 */
public class HTMLRefDocGenerator {
    /**
     * Created once in the constructor and read only in writeHtml, through getCommands().
     */
    private final CommandParser commandParser;

    /**
     * Stores a set of command anchors that have been generated so far.
     * This is used to check if sections referenced using @seealso exist.
     */
    private final Set<String> knownAnchors = new HashSet<>();

    /**
     * Each generator builds its own CommandParser, and no constructor accepts one from outside.
     */
    public HTMLRefDocGenerator() {
        this.commandParser = new CommandParser();
    }

    /**
     * Writes the whole page in one pass to a writer owned by the caller. It never flushes or
     * closes that writer, and any IOException from a write stops the output partway through.
     */
    public void writeHtml(BufferedWriter writer) throws IOException {
        // Written as is, straight after the opening html tag. The CSS classes defined here
        // (version, backlink, content-item and the various title classes) are the ones the
        // FormattedCommand builders emit.
        String head = """
            <head>
            <style>
            body {
                font-family: "Roboto", sans-serif;
            }
            h1, h2 {
                color: #1a94c6;
            }
            table {
              border-collapse: collapse;
              border: 2px solid #1a94c6;
              text-align: left;
            }
            th,
            td {
              border: 1px solid #1a94c6;
              padding: 8px 10px;
              vertical-align: top;
            }
            th {
              background: #1a94c6;
              color: white;
            }
            .backlink {
                font-size: x-small;
            }
            .outer-container {
                padding-left: 5%;
                padding-right: 5%;
            }
            .version {
                font-weight: light;
                font-style: italic;
                font-size: small;
                color: #1a94c6;
            }
            .arguments-title, .returns-title, .notes-title, .examples-title, .default-title, .acceptable-title, .see-also-title {
                font-style: italic;
                color: #1a94c6;
            }
            .default-title, .acceptable-title, .see-also-title {
                font-size: small;
            }
            .see-also {
                font-size: small;
            }
            .content-item {
                padding-top: 30px;
                padding-bottom: 30px;
            }
            </style>
            <title>Acme Power Studio Command Reference</title>
            </head>
            """;

        // List.sort works in place on the list this call returns, so that list must be modifiable
        // or sort throws UnsupportedOperationException. The order set here decides the order of
        // the index, the detail sections and the deprecated table.
        var rawCommands = commandParser.getCommands().getCommands();
        rawCommands.sort(new CommandComparator());

        // getDateInstance uses the default locale's date style, so the "Generated" text depends on
        // the machine that runs the generator.
        Date today = Calendar.getInstance().getTime();
        DateFormat df = DateFormat.getDateInstance();

        // Stream.toList gives an unmodifiable list that keeps the sorted order. Each
        // FormattedCommand computes its anchor and index item as soon as it is built.
        var formattedCommands= rawCommands.stream()
            .map(FormattedCommand::new)
            .toList();

        // Generate anchors / populate set for checking @seealso references.
        formattedCommands.stream()
                .map(fc -> fc.anchor)
                .forEach(knownAnchors::add);

        writer.write("<html>");
        writer.newLine();

        writer.write(head);

        writer.write("<body>");
        writer.newLine();

        writer.write("<div class=\"outer-container\">");
        writer.newLine();

        writer.write("<h1>");

        // This named anchor is where every section's "Back to index" link points.
        writer.write("<a name=\"index\">");
        writer.write("Acme Power Studio Command Reference");
        writer.write("</a>");

        writer.write("</h1>");
        writer.newLine();

        writer.write("<p>");
        writer.write("Copyright (c) Acme Instruments");
        writer.write("</p>");

        writer.write("<p>");
        writer.write("QPS " + AppVersion.getQualifiedAppVersion());
        writer.write("</p>");

        writer.write("<p>Generated: ");
        writer.write(df.format(today));
        writer.write("</p>");

        writer.write("<p>");
        // In the Java source, \\r\\n becomes a backslash followed by r and a backslash followed by
        // n. The page therefore shows the terminator as readable text rather than emitting real
        // carriage-return and line-feed characters.
        writer.write("""
            This document lists the commands that can be sent to QPS over the TCP interface. By default
            QPS will open port 9822. Commands may be sent as UTF-8 text with the standard line terminator \\r\\n
             denoting the end of a command.
            """);
        writer.write("</p>");

        // Add link to deprecated section
        writer.write("<p style=\"margin-top: 20px; font-size: 1.1em;\">");
        // Points to the deprecated-section anchor, which is written only inside the deprecated
        // block further down.
        writer.write("<b><a href=\"#deprecated-section\">&#x2193; Jump to Deprecated Commands Reference</a></b>");
        writer.write("</p>");

        // Write index. Current formatting is for simple bullet point list.
        writer.write("<ul>");
        writer.newLine();

        // The index lists every command, deprecated ones included, in sorted order. Each item
        // already ends with its own newline.
        for (var formattedCommand : formattedCommands)
        {
            writer.write(formattedCommand.indexListItem);
        }

        writer.write("</ul>");
        writer.newLine();
        writer.write("<hr/>");
        writer.newLine();

        // Write content for non-deprecated commands
        for (var formattedCommand : formattedCommands)
        {
            // Deprecated commands are skipped here. Their details are written later, after the
            // deprecated table.
            if (!formattedCommand.command.isDeprecated())
            {
                writer.write(formattedCommand.generateContent());
                writer.newLine();
                writer.write("<hr/>");
                writer.newLine();
            }
        }

        // Write deprecated commands section
        var deprecatedCommands = formattedCommands.stream()
                .filter(fc -> fc.command.isDeprecated())
                .toList();

        // When no command is deprecated, this whole block, including its heading and table, is
        // left out of the page.
        if (!deprecatedCommands.isEmpty()) {
            writer.write("<br/><br/><br/><br/><br/><br/>");
            writer.write("<hr style=\"border-top: 6px dashed #d9534f;\"/>");
            writer.newLine();
            writer.write("<div class=\"deprecated-commands-section\">");
            writer.newLine();
            
            // Target of the jump link near the top of the page.
            writer.write("<a name=\"deprecated-section\"></a>");
            writer.write("<h1 style=\"color: #d9534f; padding-top: 30px;\">Deprecated Commands Reference</h1>");
            writer.write("<p style=\"color: #d9534f;\"><em>The commands in this section are no longer recommended for use and are preserved here for legacy support.</em></p>");
            writer.newLine();
            
            writer.write("<h2>Deprecated Commands Table</h2>");
            writer.newLine();
            writer.write("<table>");
            writer.newLine();
            writer.write("<thead>");
            writer.newLine();
            writer.write("<tr>");
            writer.write("<th>Command</th>");
            writer.write("<th>Description</th>");
            writer.write("<th>Version</th>");
            writer.write("<th>Version 2 Command Reference</th>");
            writer.write("</tr>");
            writer.newLine();
            writer.write("</thead>");
            writer.newLine();
            writer.write("<tbody>");
            writer.newLine();
            
            // Each row links to the same anchor as the detail section written below for that
            // command, so clicking a table entry jumps to its details.
            for (var formattedCommand : deprecatedCommands)
            {
                writer.write(formattedCommand.generateDeprecatedTableRow());
                writer.newLine();
            }
            
            writer.write("</tbody>");
            writer.newLine();
            writer.write("</table>");
            writer.newLine();
            writer.write("<br/><hr/><br/>");
            writer.newLine();
            
            writer.write("<h2 style=\"color: #d9534f;\">Deprecated Commands Details</h2>");
            writer.newLine();
            
            // Write detailed documentation for deprecated commands
            for (var formattedCommand : deprecatedCommands)
            {
                // Uses the same generator as the non-deprecated sections. generateContent itself
                // adds the "(DEPRECATED)" label to the heading.
                writer.write(formattedCommand.generateContent());
                writer.newLine();
                writer.write("<hr/>");
                writer.newLine();
            }
            
            writer.write("</div>");
            writer.newLine();
        }

        writer.write("</div>");
        writer.newLine();

        writer.write("</body>");
        writer.newLine();

        writer.write("</html>");
        writer.newLine();
    }

    /**
     * An inner class rather than a static one, so appendSeeAlso can read the outer knownAnchors.
     * The anchor and index item are fixed at construction, while the content and the table row are
     * built fresh on each call.
     */
    private class FormattedCommand {
        private final Command command;
        private final String anchor;
        private final String indexListItem;

        public FormattedCommand(Command command) {
            this.command = command;
            // The anchor must be set before the index item, because generateIndexListItem reads
            // this.anchor. In the other order the href would contain the text "null".
            this.anchor = generateAnchor();
            this.indexListItem = generateIndexListItem();
        }

        private String generateAnchor() {
            return generateAnchorString(this.command.fullCommandString());
        }

        /**
         * Converts the given anchor string to a suitable referencable anchor suffix:
         *  - Removes $ symbols
         *  - Removes whitespace
         */
        private static String generateAnchorString(String value)
        {
            // Uses a regex, so \s removes spaces, tabs and line breaks alike; for example "$Set
            // Level" becomes "SetLevel". Two names that differ only in $ signs or whitespace
            // produce the same anchor, and the set then holds just one entry for both.
            return value.replace("$", "")
                    .replaceAll("\\s", "");
        }

        /**
         * The visible name is escaped, but the href uses the anchor unchanged. The added newlines
         * only make the HTML source easier to read.
         */
        private String generateIndexListItem() {
            var name = this.command.fullCommandString();

            var itemBuilder = new StringBuilder();

            itemBuilder.append("<li>");
            itemBuilder.append("\n");

            itemBuilder.append("<a href=\"#").append(this.anchor).append("\">");
            itemBuilder.append(handleEscapes(name));
            itemBuilder.append("</a>");

            itemBuilder.append("</li>");
            itemBuilder.append("\n");

            return itemBuilder.toString();

        }

        /**
         * Builds one section in a fixed order: anchored heading, version, description, the
         * arguments block (always present), the returns line when it is non-empty, then notes,
         * examples, see-also and a back link. Of these, only arguments and returns can appear when
         * their input is empty.
         */
        private String generateContent() {
            var contentBuilder = new StringBuilder();

            contentBuilder.append("<div class=\"content-item\">");

            contentBuilder.append("<h2>");

            contentBuilder.append("<a name=\"").append(this.anchor).append("\">");
            contentBuilder.append(handleEscapes(this.command.fullCommandString()));
            
            // Add DEPRECATED label if command is deprecated
            if (this.command.isDeprecated()) {
                contentBuilder.append(" (DEPRECATED)");
            }

            contentBuilder.append("</a></h2>");

            // Version
            contentBuilder.append("<p class=\"version\">");
            contentBuilder.append("Version ");
            // The version is appended without going through handleEscapes.
            contentBuilder.append(this.command.getVersion());
            contentBuilder.append("</p>");

            // Description
            contentBuilder.append("<p>");
            contentBuilder.append(handleEscapes(this.command.getDescription()));
            contentBuilder.append("</p>");

            // Only the arguments of lastCommandArguments() are documented here.
            appendArguments(this.command.lastCommandArguments().getArguments(), contentBuilder);

            String returns = this.command.getReturns();
            // getReturns must not return null, since calling isEmpty on null throws a
            // NullPointerException. An empty string leaves out the whole Returns line.
            if (!returns.isEmpty()) {
                contentBuilder.append("<span class=\"returns-title\">");
                contentBuilder.append("Returns:&nbsp;");
                contentBuilder.append("</span>");
                contentBuilder.append(handleEscapes(returns));
                // The empty paragraph pair adds vertical space after the returns text.
                contentBuilder.append("<p>");
                contentBuilder.append("</p>");
            }

            appendNotes(this.command.getNotes(), contentBuilder);
            appendExamples(this.command.getExamples(), contentBuilder);
            appendSeeAlso(this.command.getSeeAlso(), contentBuilder);

            contentBuilder.append("<p class=\"backlink\"><a href=\"#index\">Back to index</a></p>");
            contentBuilder.append("</div>");

            return contentBuilder.toString();
        }

        /**
         * Produces one four-cell row: a linked command name, the escaped description, the version,
         * and the replacement reference.
         */
        private String generateDeprecatedTableRow() {
            var rowBuilder = new StringBuilder();
            
            rowBuilder.append("<tr>");
            
            // Command column
            rowBuilder.append("<td><a href=\"#").append(this.anchor).append("\">");
            rowBuilder.append(handleEscapes(this.command.fullCommandString()));
            rowBuilder.append("</a></td>");
            
            // Description column
            rowBuilder.append("<td>");
            rowBuilder.append(handleEscapes(this.command.getDescription()));
            rowBuilder.append("</td>");
            
            // Version column
            rowBuilder.append("<td>Version ");
            rowBuilder.append(this.command.getVersion());
            rowBuilder.append("</td>");
            
            // Version 2 Command Reference column
            String version2CommandRef = this.command.getVersion2CommandReference();
            // A null or empty reference shows as N/A, so every row keeps all four cells.
            if (version2CommandRef != null && !version2CommandRef.isEmpty()) {
                rowBuilder.append("<td>");
                rowBuilder.append(handleEscapes(version2CommandRef));
                rowBuilder.append("</td>");
            } else {
                rowBuilder.append("<td>N/A</td>");
            }
            
            rowBuilder.append("</tr>");
            
            return rowBuilder.toString();
        }

        /**
         * The Arguments title is written even for an empty list. In that case it is followed by
         * "No arguments" instead of a table.
         */
        private void appendArguments(List<Argument> arguments, StringBuilder contentBuilder) {
            contentBuilder.append("<div class=\"arguments-title\">");
            contentBuilder.append("Arguments");
            contentBuilder.append("</div>");

            // Create some vertical spacing.
            contentBuilder.append("<p>");
            contentBuilder.append("</p>");

            if (arguments.isEmpty()) {
                contentBuilder.append("<p>");
                contentBuilder.append("No arguments");
                contentBuilder.append("</p>");

            } else {
                contentBuilder.append("<table>");

                contentBuilder.append("<thead>");
                contentBuilder.append("<tr>");
                contentBuilder.append("<th>").append("#").append("</th>");
                contentBuilder.append("<th>").append("Argument").append("</th>");
                contentBuilder.append("<th>").append("Type").append("</th>");
                contentBuilder.append("<th>").append("Description").append("</th>");
                contentBuilder.append("</tr>");
                contentBuilder.append("</thead>");

                contentBuilder.append("<tbody>");

                for (var argument : arguments)
                {
                    contentBuilder.append("<tr>");
                    // The displayed number is one-based, so an argument with index 0 appears as 1.
                    contentBuilder.append("<td><code>").append(argument.getIndex() + 1).append("</code></td>");
                    contentBuilder.append("<td><code>").append(handleEscapes(argument.getName())).append("</code></td>");
                    // The type is added through StringBuilder.append(Object), which means its
                    // string form without escaping.
                    contentBuilder.append("<td><code>").append(argument.getType()).append("</code></td>");

                    // The description goes into the cell unescaped, unlike the name, so any HTML
                    // markup in it is rendered. The StringBuilder constructor throws if the
                    // description is null.
                    StringBuilder descriptionCell = new StringBuilder(argument.getDescription());

                    if (argument.hasDefaultValue()) {
                        // Only default values that hasDefaultValue reports are shown. The value is
                        // escaped before it is wrapped in code.
                        descriptionCell.append("<p><span class=\"default-title\">Default:&nbsp;</span><code>");
                        descriptionCell.append(handleEscapes(argument.getDefaultValue()))
                                .append("</code></p>");
                    }

                    if (argument.hasAcceptableValues()) {
                        descriptionCell.append("<p><span class=\"acceptable-title\">Acceptable Values</span>");
                        descriptionCell.append("<ul>");

                        for (var acceptableValue : argument.getAcceptableValues()) {
                            descriptionCell.append("<li><code>");
                            // Spaces become &nbsp; so that an acceptable value with several words
                            // stays on one line in the code cell.
                            descriptionCell.append(handleEscapes(acceptableValue, true));
                            descriptionCell.append("</code></li>");
                        }

                        descriptionCell.append("</ul>");
                        descriptionCell.append("</p>");
                    }

                    // The finished description cell, including any default and acceptable-value
                    // blocks, becomes the last column of the row.
                    contentBuilder.append("<td>").append(descriptionCell).append("</td>");

                    contentBuilder.append("</tr>");
                }

                contentBuilder.append("</tbody>");

                contentBuilder.append("</table>");

                contentBuilder.append("<br/>");
            }
        }

        /**
         * An empty list writes nothing, not even the Notes title. Each note gets its own
         * paragraph.
         */
        private void appendNotes(List<String> notes, StringBuilder contentBuilder) {
            if (!notes.isEmpty()) {
                contentBuilder.append("<div class=\"notes-title\">");
                contentBuilder.append("Notes");
                contentBuilder.append("</div>");

                for (var note : notes)
                {
                    contentBuilder.append("<p>");
                    contentBuilder.append(handleEscapes(note));
                    contentBuilder.append("</p>");
                }
            }
        }

        /**
         * Like notes, an empty list writes nothing. Examples keep ordinary spaces, because only
         * acceptable values pass substituteSpaces as true.
         */
        private void appendExamples(List<String> examples, StringBuilder contentBuilder) {
            if (!examples.isEmpty()) {
                contentBuilder.append("<div class=\"examples-title\">");
                contentBuilder.append("Examples");
                contentBuilder.append("</div>");

                for (var example : examples)
                {
                    contentBuilder.append("<p>");

                    contentBuilder.append("<code>");
                    contentBuilder.append(handleEscapes(example));
                    contentBuilder.append("</code>");

                    contentBuilder.append("</p>");
                }
            }
        }

        private void appendSeeAlso(List<String> seeAlso, StringBuilder contentBuilder) {
            if (!seeAlso.isEmpty()) {
                contentBuilder.append("<div class=\"see-also-title\">");
                contentBuilder.append("See also");
                contentBuilder.append("</div>");
                contentBuilder.append("<div class=\"see-also\">");
                contentBuilder.append("<ul>");

                // Each item goes through the same generateAnchorString as the command names. "$Set
                // Level" therefore matches a command whose full string is "Set Level".
                for (var item : seeAlso) {
                    contentBuilder.append("<li>");

                    // If "seealso" references command which does not exist
                    // then don't generate a link but just add the text
                    var anchorString = generateAnchorString(item);

                    // writeHtml fills knownAnchors for all commands before any content is
                    // generated, so a link to a command later in the page still resolves.
                    if (knownAnchors.contains(anchorString)) {
                        contentBuilder.append("<a href=\"#")
                                .append(anchorString)
                                .append("\">");
                        contentBuilder.append(handleEscapes(item));
                        contentBuilder.append("</a>");
                    }
                    else {
                        // Missing item so just add text
                        contentBuilder.append(handleEscapes(item));
                    }
                    contentBuilder.append("</li>");
                }
                contentBuilder.append("</ul>");
                contentBuilder.append("</div>");
            }
        }
    }

    /**
     * Escapes text for HTML without turning spaces into &nbsp;.
     */
    private static String handleEscapes(String value) {
        // Shortcut used everywhere except for acceptable values.
        return handleEscapes(value, false);
    }

    /**
     * Only '<' and '>' are replaced. '&' and quotes pass through unchanged, so an existing entity
     * such as &amp; in the text still renders as that entity. Tabs are turned into the two
     * characters backslash and t, so they show up visibly. If value is null, the first replace
     * throws.
     */
    private static String handleEscapes(String value, boolean substituteSpaces) {
        // Tabs are handled first. None of the replacement texts contains a tab, '<', '>' or a
        // space, so no later step rewrites an earlier one's output.
        value = value.replace("\t", "\\t");
        value = value.replace("<", "&lt;");
        value = value.replace(">", "&gt;");
        if (substituteSpaces) {
            // For example, "on off" becomes "on&nbsp;off".
            value = value.replace(" ", "&nbsp;");
        }
        return value;
    }

    public void writeToFile(File file) {
        // try-with-resources closes the writer, which flushes the buffered output. FileWriter
        // without a charset argument uses the default charset and replaces any existing file.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
            writeHtml(writer);
        } catch (IOException e) {
            // The IOException is wrapped in an unchecked exception, so neither this method nor
            // main declares a checked exception.
            throw new RuntimeException(e);
        }
    }

    public static void main(String[] args) {
        // A relative path, so the page is written to the current working directory.
        var targetFile = new File("qps-command-reference.html");

        var generator = new HTMLRefDocGenerator();
        generator.writeToFile(targetFile);
    }
}
