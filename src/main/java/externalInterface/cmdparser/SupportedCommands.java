/*
 * Registers the external command set into the Commands collection held by the CommandParser given
 * to the constructor. The public builder runs four private builders in a fixed order: legacy
 * version 1 commands first, then their version 2 equivalents, then further version 2 commands, and
 * last the synthetic-channel commands. Each block creates a Command for one root word such as
 * "$stream" and sets its version, help text and cross references. It then binds a handler from a
 * QPSCommandHandler factory method, attaches any subcommand words and positional Arguments, and
 * adds the command. The only shared state is the parser's Commands object, which each builder
 * fetches for itself.
 */
package externalInterface.cmdparser;

import annotations.AnnotationTypes;

import csvUtils.CSVDelimiters;

/**
 * Builds up the set of commands available to 3rd party API users of QPS.
 */
public final class SupportedCommands
{
	/**
	 * The parser whose Commands collection receives every registration in this class. It is set
	 * once in the constructor and afterwards only read, through getCommands at the start of each
	 * private builder.
	 */
	private final CommandParser commandParser;

    /**
     * The constructor only stores the parser and registers nothing itself. All registration
     * happens when buildCommandParser is called, so the parser holds none of these commands until
     * that call has run.
     */
    public SupportedCommands(CommandParser commandParser)
	{
		// No null check is made here. A null parser would only fail later, with a
		// NullPointerException, when the first builder calls getCommands on it.
		this.commandParser = commandParser;
	}

	/**
	 * Build the command parser up with the supported commands.
	 */
	public void buildCommandParser()
	{
		// Version 1 commands
		buildCommandParser_version1();
		
		// Version 2 commands
        buildCommandParser_version2();

        // Version 2 commands - additional
        buildCommandParser_version2_additional();

		// Version 2 commands - synthetic channels
        buildCommandParser_version2_syn_chs();
	}

	/**
	 * Registers the version 1 commands. Every command marked deprecated here also names its
	 * version 2 replacement through addversion2CommandReference. The ones left undeprecated
	 * ($echo, $help, $list, $list -details, $qis status, $scan, $shutdown, $stream state and
	 * $version) carry no such reference. Each command sits in its own brace block, so its local
	 * variable names stay scoped to that block and the next block can reuse similar names.
	 */
	private void buildCommandParser_version1()
	{
	    // Fetched once and reused for every addCommand call in this method. The other three
	    // builders fetch the same collection again, so all registrations from all four builders
	    // land in one place.
	    Commands commands = commandParser.getCommands();
	    
        {	    
            // Only the root word goes to the Command constructor. Any further words of a command,
            // such as "custom stats range" after "$get", are attached afterwards with chained
            // subCmd calls.
            String annotationCmdString = "$annotate";
            // Each block follows the same sequence: construct, describe, set version, add
            // metadata, bind the handler, add notes and examples, build the arguments, set the
            // return text, and register. Keeping new blocks in this order makes them easy to
            // compare with their version 2 partners.
            Command annotationCmd = new Command(annotationCmdString);
            annotationCmd.setDescription("Adds an annotation");
            annotationCmd.setVersion(1);
            // Deprecation goes together with the pointer on the next line, which names "$stream
            // annotation add". That command is bound to annotate_and_comment_2 and takes eight
            // arguments instead of the two declared here.
            annotationCmd.setDeprecated(true);
            
            // Metadata
            annotationCmd.addversion2CommandReference("$stream annotation add");
            // See-also entries are free text, and nothing in this class checks them against the
            // registered commands. Renaming any command therefore means editing these strings by
            // hand in every block that mentions it.
            annotationCmd.addSeeAlso("$comment");
            annotationCmd.addSeeAlso("$stream annotation add");
            annotationCmd.addSeeAlso("$stream comment add");
    
            // Functionality
            annotationCmd.setQPSCommand(QPSCommandHandler.annotate_and_comment("$annotate", AnnotationTypes.ANNOTATION));
    
            // Notes
            annotationCmd.addNote("Format of params string: time_specifier[space]text to be added, eg 123.456 hello world");
            // The "\n" escapes in this string are real newline characters, so the note holds three
            // lines of text. In the next note the "\\n" is a backslash followed by n, which is the
            // two-character sequence users type to split annotation text.
            annotationCmd.addNote("Time specifier is of the form:\nfor elapsed time relative to the recording: exxxDxxx:xxx:xxx.xxx\nfor absolute time, pass the number of milliseconds since the epoch (midnight 1 January 1970 UTC, ie Unix time common to many environments): xxxxxxxxxxxx");
            // This note is repeated word for word in the $comment block, so a wording change here
            // should be made there too.
            annotationCmd.addNote("The annotation text may be split over two or more lines by including \\n in the string");
                        
            // Examples    
            annotationCmd.addExample("$annotate 0 Annotation1 --> adds an annotation at time 0 and so at record number 0");
                        
            // Arguments
            Argument annotationArg0 = new Argument("time", 0, Argument.Type.STRING, null);
            // Both arguments are STRING with a null fourth constructor value, where the version 2
            // form gives text an empty-string default. Indexes 0 and 1 match the order in the
            // example, "$annotate 0 Annotation1": time "0" first, then text "Annotation1".
            Argument annotationArg1 = new Argument("text", 1, Argument.Type.STRING, null);
            
            // Descriptions can be set either before or after the arguments are added to their
            // container. Several later blocks add first and describe afterwards, as the $start
            // stream block does.
            annotationArg0.setDescription("Annotation time");
            annotationArg1.setDescription("Annotation string");
            
            // Arguments are added in the same order as their indexes. Every multi-argument block
            // in this file follows that pattern, so a new argument should take the next free index
            // and be added last.
            Arguments annotationArgs = new Arguments();
            annotationArgs.addArgument(annotationArg0);
            annotationArgs.addArgument(annotationArg1);            
            // Commands with two or more arguments pass an Arguments container to args().
            // Single-argument commands such as $connect and $echo call arg() directly with one
            // Argument instead.
            annotationCmd.args(annotationArgs);
            
            // The return text names the replies a client can expect, including the invalid-time
            // case. It is set after the arguments are built, just before registration.
            annotationCmd.setReturns("OK if completed successfully, else Fail if the command did not process correctly or an invalid time is specified");
            
            // Registration is the last step of every block, after all properties and arguments are
            // in place.
            commands.addCommand(annotationCmd);
        }
        
        {
            // This command has no arguments and no subcommand words: the bare "$channels" is the
            // whole command. Its version 2 partner, "$stream channels", is bound to
            // stream_channels rather than to the channels factory used here.
            String channelsCmdString = "$channels";
            Command channelsCmd = new Command(channelsCmdString);
            channelsCmd.setDescription("Returns details of the current channels");
            channelsCmd.setVersion(1);
            // Deprecated in favour of "$stream channels", which carries the same return text.
            channelsCmd.setDeprecated(true);    
            
            // Metadata
            channelsCmd.addversion2CommandReference("$stream channels");
            channelsCmd.addSeeAlso("$stream channels");
            
            // Functionality
            channelsCmd.setQPSCommand(QPSCommandHandler.channels());
    
            // Notes
            channelsCmd.addNote("Return details of current channels in the format: channelName groupName baseUnits");
            
            // For the sample row "12V voltage mV", the channelName is "12V", the groupName is
            // "voltage" and the baseUnits are "mV", in the order this text gives.
            channelsCmd.setReturns("A list of channels in the format: \"channelName groupName baseUnits\", such as \"12V voltage mV\"");
            
            commands.addCommand(channelsCmd);
        }
        
        {
            // The $comment block has the same shape as $annotate. It differs only in the label and
            // AnnotationTypes.COMMENT passed to annotate_and_comment, its example, and its
            // argument descriptions. Keep the two blocks parallel when either changes.
            String commentCmdString = "$comment";
            Command commentCmd = new Command(commentCmdString);
            commentCmd.setDescription("Adds a comment");
            commentCmd.setVersion(1);
            // Its replacement, "$stream comment add", uses annotate_and_comment_2 with the COMMENT
            // type and adds colour, type and time-format arguments that this form lacks.
            commentCmd.setDeprecated(true);
            
            // Metadata
            commentCmd.addversion2CommandReference("$stream comment add");
            commentCmd.addSeeAlso("$annotate");
            commentCmd.addSeeAlso("$stream annotation add");
            commentCmd.addSeeAlso("$stream comment add");
    
            // Functionality
            commentCmd.setQPSCommand(QPSCommandHandler.annotate_and_comment("$comment",AnnotationTypes.COMMENT));
    
            // Notes
            commentCmd.addNote("Format of params string: time_specifier[space]text to be added, eg 123.456 hello world");
            // This time-format note is the same text as in the $annotate block, including its
            // newline escapes.
            commentCmd.addNote("Time specifier is of the form:\nfor elapsed time relative to the recording: exxxDxxx:xxx:xxx.xxx\nfor absolute time, pass the number of milliseconds since the epoch (midnight 1 January 1970 UTC, ie Unix time common to many environments): xxxxxxxxxxxx");
            commentCmd.addNote("The annotation text may be split over two or more lines by including \\n in the string");
                        
            // Examples
            commentCmd.addExample("$comment e1 Comment1 --> adds a comment after an elapsed time of 1 second");
                        
            // Arguments
            Argument commentArg0 = new Argument("time", 0, Argument.Type.STRING, null);
            // Indexes 0 and 1 give time before text, as in the example "$comment e1 Comment1",
            // where "e1" is the time and "Comment1" is the text.
            Argument commentArg1 = new Argument("text",1 , Argument.Type.STRING, null);
        
            commentArg0.setDescription("Comment time");
            commentArg1.setDescription("Comment string");
            
            Arguments commentArgs = new Arguments();
            commentArgs.addArgument(commentArg0);
            commentArgs.addArgument(commentArg1);            
            // Both arguments carry a null fourth constructor value, like $annotate, so neither has
            // a default string.
            commentCmd.args(commentArgs);
            
            commentCmd.setReturns("OK if completed successfully, else Fail if the command did not process correctly or an invalid time is specified");
            
            commands.addCommand(commentCmd);
        }
        
        {
            // The $connect command takes a single device argument. The handler label "$connect"
            // differs from the "$module connect" label that is passed to the same connect factory
            // in the version 2 builder.
            String connectCmdString = "$connect";
            Command connectCmd = new Command(connectCmdString);
            connectCmd.setDescription("Connects to a specified device");
            connectCmd.setVersion(1);
            // Deprecated in favour of "$module connect", which declares the same single device
            // argument under a "connect" subcommand.
            connectCmd.setDeprecated(true);
            
            // Metadata
            connectCmd.addversion2CommandReference("$module connect");
            connectCmd.addSeeAlso("$module connect");
    
            // Functionality
            connectCmd.setQPSCommand(QPSCommandHandler.connect("$connect"));
    
            // Notes
            connectCmd.addNote("The command is passed to QIS which will test the connection availability and suitability for streaming data returning a status of OK\n" + 
            					"or the reason for connection failure. If connection is successful, the CCS and file dialogs should close and the chart window connected to the device should display.");
            // The examples below give the transport as a "usb::" or "tcp::" prefix, followed by
            // either a device name or a network address. This is the pairing that this note
            // describes.
            connectCmd.addNote("$connect supports both device names and IP addresses");
                        
            // Examples
            connectCmd.addExample("$connect usb::QTL1999-02-999");
            connectCmd.addExample("$connect tcp::QTL1999-02-999");
            connectCmd.addExample("$connect tcp::203.0.113.46");
            
            // Arguments
            Argument connectCmdArg0 = new Argument("device", 0, Argument.Type.STRING, null);
            
            // The single argument is attached with arg() and has no subcommand, so the device
            // follows "$connect" directly.
            connectCmdArg0.setDescription("Device ID");
            
            connectCmd.arg(connectCmdArg0);
            
            // The failure causes listed here include calling the command while streaming. "$module
            // connect" lists the same streaming case in its return text.
            connectCmd.setReturns("OK if successful, else Fail if an attempt is made to call this command while streaming, the device is not found, a QPS UI error occurred or a connection timeout occurred");
            
            commands.addCommand(connectCmd);
        }
        
        {
            // The $connected command takes no arguments. The connected factory is bound here with
            // label "$connected" and again in version 2 with "$module name", so both names reach
            // the same handler family.
            String connectedCmdString = "$connected";
            Command connectedCmd = new Command(connectedCmdString);
            connectedCmd.setDescription("Returns the connected device ID");
            connectedCmd.setVersion(1);
            connectedCmd.setDeprecated(true);
            
            // Metadata
            connectedCmd.addversion2CommandReference("$module name");
            connectedCmd.addSeeAlso("$module name");
    
            // Functionality
            connectedCmd.setQPSCommand(QPSCommandHandler.connected("$connected"));

            // "Device not found" is the reply text when there is no valid connection. The "$module
            // name" block repeats this text.
            connectedCmd.setReturns("The connected device if a valid connection is established, else \"Device not found\"");
            
            commands.addCommand(connectedCmd);
        }
        
        {
            // The root "$create" is followed by the "channel" subcommand, and the four arguments
            // hang off that word. The handler label "$create channel" spells out that full form.
            String createChannelCmdString = "$create";
            Command createChannelCmd = new Command(createChannelCmdString);
            createChannelCmd.setDescription("Creates a new channel");
            createChannelCmd.setVersion(1);
            // Deprecated in favour of "$stream channel add". That command passes the same
            // create_channel factory a different label and restricts usePrefix to yes or no.
            createChannelCmd.setDeprecated(true);
            
            // Metadata
            createChannelCmd.addversion2CommandReference("$stream channel add");
            createChannelCmd.addSeeAlso("$stream channel add");
    
            // Functionality
            createChannelCmd.setQPSCommand(QPSCommandHandler.create_channel("$create channel"));
    
            // Notes
            createChannelCmd.addNote("Format: channelName channelGroup baseUnits yes/no(usePrefix)");
            // With usePrefix "no", values are shown without metric scaling letters such as m or k.
            // With "yes", those prefixes may be applied.
            createChannelCmd.addNote("usePrefix [yes/no] option 'no' disables the application of metric prefixes u, m, k, M etc");
            // The same group-name rule is repeated as the only note on "$stream channel add".
            createChannelCmd.addNote("A custom channel group name must be distinct from device group names");
            
            // Arguments
            Argument createChannelArg0 = new Argument("channelName", 0, Argument.Type.STRING, null);
            Argument createChannelArg1 = new Argument("channelGroup", 1, Argument.Type.STRING, null);
            Argument createChannelArg2 = new Argument("baseUnits", 2, Argument.Type.STRING, null);
            // Unlike the version 2 form, no acceptable values are declared for usePrefix here, so
            // the yes/no choice appears only in the description text.
            Argument createChannelArg3 = new Argument("usePrefix", 3, Argument.Type.STRING, null);
            
            createChannelArg0.setDescription("Channel name");
            createChannelArg1.setDescription("Channel group");
            createChannelArg2.setDescription("Base units");
            // Worked example: "$create channel 12V voltage mV no" gives channelName "12V",
            // channelGroup "voltage", baseUnits "mV" and usePrefix "no", in index order 0 to 3.
            createChannelArg3.setDescription("Indicates whether to use a prefix; acceptable values are yes/no");
            
            Arguments createChannelArgs = new Arguments();
            createChannelArgs.addArgument(createChannelArg0);
            createChannelArgs.addArgument(createChannelArg1);
            createChannelArgs.addArgument(createChannelArg2);
            createChannelArgs.addArgument(createChannelArg3);            
            // The arguments are attached after the "channel" subcommand, so the command is reached
            // as "$create channel" followed by the four values.
            createChannelCmd.subCmd("channel").args(createChannelArgs);;
            
            createChannelCmd.setReturns("OK if successful, else Fail if the custom channel/group names already exist or an error occurred creating the new channel");
            
            commands.addCommand(createChannelCmd);
        }

        {
            // $echo is not deprecated and has no version 2 counterpart. It declares one STRING
            // argument, and its return text says that string comes back unchanged.
            String echoCmdString = "$echo";
            Command echoCmd = new Command(echoCmdString);
            echoCmd.setDescription("Echo command");
            echoCmd.setVersion(1);

            // Functionality
            echoCmd.setQPSCommand(QPSCommandHandler.echo());
            
            // Arguments
            Argument echoArg0 = new Argument("string", 0, Argument.Type.STRING, null);
            
            // The argument is named "string" and has a null fourth constructor value.
            echoArg0.setDescription("A string of text to simply echo back");
            
            echoCmd.arg(echoArg0);
            
            echoCmd.setReturns("A copy of the specified argument string");
            
            commands.addCommand(echoCmd);
        }
        
        {
            // Two commands share the root "$get". This one attaches its arguments to the
            // three-word chain "custom stats range", while the next block uses only "stats" with
            // no arguments. The subcommand chain is therefore the only thing that sets them apart.
            String getCustomStatsRangeCmdString = "$get";
            Command getCustomStatsRangeCmd = new Command(getCustomStatsRangeCmdString);
            getCustomStatsRangeCmd.setDescription("Returns statistics for a specified range");
            getCustomStatsRangeCmd.setVersion(1);
            // Both "$get" forms point to the same replacement, "$stream stats table". In version 2
            // that replacement is bound to get_custom_stats_range, the factory used by this block.
            getCustomStatsRangeCmd.setDeprecated(true);
            
            // Metadata
            getCustomStatsRangeCmd.addversion2CommandReference("$stream stats table");
            getCustomStatsRangeCmd.addSeeAlso("$stream stats table");
    
            // Functionality
            getCustomStatsRangeCmd.setQPSCommand(QPSCommandHandler.get_custom_stats_range());
            
            // Arguments
            Argument getCustomStatsRangeArg0 = new Argument("startTime", 0, Argument.Type.STRING, null);
            // endTime_numRecords takes either an end time or a record count prefixed with "l", so
            // it stays STRING even though its content is often numeric. For example, "l100" asks
            // for 100 records from the start time.
            Argument getCustomStatsRangeArg1 = new Argument("endTime_numRecords", 1, Argument.Type.STRING, null);
        
            getCustomStatsRangeArg0.setDescription("Start time. For example: 5432.1 is 5432.1 seconds, 17d5432.1 is 17 days 5432.1 seconds, 17d200:5432.1 is 17 days 200 minutes and 5432.1 seconds etc");
            getCustomStatsRangeArg1.setDescription("End time OR number of records of form: [endTime | lnumber of records] in which letter \"l\" denotes that number of records is being specified");
            
            Arguments getCustomStatsRangeArgs = new Arguments();
            getCustomStatsRangeArgs.addArgument(getCustomStatsRangeArg0);
            getCustomStatsRangeArgs.addArgument(getCustomStatsRangeArg1);
            // The two arguments attach after the last word of the chain, so a full call reads
            // "$get custom stats range 0 l100" in the style of the $read example.
            getCustomStatsRangeCmd.subCmd("custom").subCmd("stats").subCmd("range").args(getCustomStatsRangeArgs);
            
            getCustomStatsRangeCmd.setReturns("Statistics for a specified range, or Fail if no device is connected or invalid start/end times specified");
            
            commands.addCommand(getCustomStatsRangeCmd);
        }
        
        {
            // This is the second "$get" registration. Its only distinguishing word is "stats", and
            // it declares no arguments.
            String getStatsCmdString = "$get";
            Command getStatsCmd = new Command(getStatsCmdString);
            getStatsCmd.setDescription("Returns statistics");
            getStatsCmd.setVersion(1);
            // Deprecated in favour of the same "$stream stats table" named by the other "$get"
            // form.
            getStatsCmd.setDeprecated(true);
            
            // Metadata
            getStatsCmd.addversion2CommandReference("$stream stats table");
            getStatsCmd.addSeeAlso("$stream stats table");
    
            // Functionality
            getStatsCmd.setQPSCommand(QPSCommandHandler.get_stats());
            
            // Arguments
            getStatsCmd.subCmd("stats");
            
            // Unlike the range form, this form's return text describes statistics over all
            // annotations, with no time window supplied.
            getStatsCmd.setReturns("A table of statistics for all annotations");
            
            commands.addCommand(getStatsCmd);
        }
        
        {
            // $help is not deprecated. Its single type argument has the default "all", so a bare
            // "$help" behaves like "$help all", as the examples state.
            String helpCmdString = "$help";
            Command helpCmd = new Command(helpCmdString);
            helpCmd.setDescription("Help command");
            helpCmd.setVersion(1);

            // Functionality
            helpCmd.setQPSCommand(QPSCommandHandler.help());
            
            // Examples
            helpCmd.addExample("$help --> returns a list of all supported commands, each with a brief description");
            helpCmd.addExample("$help all --> same as $help");
            helpCmd.addExample("$help $echo --> returns a help summary of the $echo command");
            // The target can itself be a multi-word command: here "$chart snapshot" follows
            // "$help" in full, rather than the root word "$chart" alone.
            helpCmd.addExample("$help $chart snapshot --> returns a help summary of the $chart snapshot command");
            
            // Arguments
            Argument helpArg0 = new Argument("type", 0, Argument.Type.STRING, "all");
            
            // The options listed include "internal" besides "all" and a command name. No
            // acceptable-values list is declared, so these options are documented only in this
            // text.
            helpArg0.setDescription("The type of help to return. Options: 1) None [same as \"all\"], 2) \"all\", 3) \"internal\", 4) help summary of another command; eg $help $echo");
            
            helpCmd.arg(helpArg0);
            
            helpCmd.setReturns("Help for all commands or a requested command");
            
            commands.addCommand(helpCmd);
        }
        
        {
            // The root "$hide" is followed by the "channel" subcommand and one colon-separated
            // argument. The version 2 "$chart channel hide" instead takes the channel and group as
            // two separate arguments.
            String hideChannelCmdString = "$hide";
            Command hideChannelCmd = new Command(hideChannelCmdString);
            hideChannelCmd.setDescription("Hides a channel");
            hideChannelCmd.setVersion(1);
            hideChannelCmd.setDeprecated(true);
            
            // Metadata
            hideChannelCmd.addversion2CommandReference("$chart channel hide");
            // See-also entries name full command phrases such as "$show channel", not just root
            // words. This lets the reference point to one registration under a shared root.
            hideChannelCmd.addSeeAlso("$show channel");
            hideChannelCmd.addSeeAlso("$chart channel show");
            hideChannelCmd.addSeeAlso("$chart channel hide");
    
            // Functionality
            hideChannelCmd.setQPSCommand(QPSCommandHandler.hide_channel());

            // Arguments
            Argument hideChannelArg0 = new Argument("channelInfo", 0, Argument.Type.STRING, null);
            
            // Worked example: a channelInfo of "A:voltage:mV" gives name "A" and groupName
            // "voltage", and the trailing "mV" falls under "#2+ ignore".
            hideChannelArg0.setDescription("Channel information; a string split by : and assumed the following order: #0 = name, #1 = groupName, #2+ ignore");
            
            // The argument attaches after the "channel" subcommand, giving the call form "$hide
            // channel A:voltage".
            hideChannelCmd.subCmd("channel").arg(hideChannelArg0);
            
            hideChannelCmd.setReturns("OK if successful, else Fail if an invalid group/channel name or the channel is already hidden");
            
            commands.addCommand(hideChannelCmd);
        }
        
        {
            // $list is not deprecated and has no arguments. It shares its list factory with
            // "$module list", which the version 2 builder binds to the same handler.
            String listCmdString = "$list";
            Command listCmd = new Command(listCmdString);
            listCmd.setDescription("Lists available devices");
            listCmd.setVersion(1);
            
            // Metadata
            listCmd.addSeeAlso("$module list");
    
            // Functionality
            listCmd.setQPSCommand(QPSCommandHandler.list());
            
            listCmd.setReturns("A list of connected devices if devices found, else \"No Devices Found\"");
            
            commands.addCommand(listCmd);
        }
        
        {
            // This is the second "$list" registration. It is distinguished only by the subcommand
            // word "-details", written with a leading dash, whereas its version 2 partner uses
            // "$module list details" with no dash.
            String listDetailsCmdString = "$list";
            Command listDetailsCmd = new Command(listDetailsCmdString);
            listDetailsCmd.setDescription("Lists available device details");
            listDetailsCmd.setVersion(1);
            
            // Metadata
            listDetailsCmd.addSeeAlso("$module list details");
    
            // Functionality
            listDetailsCmd.setQPSCommand(QPSCommandHandler.list_details());
            
            // Arguments
            listDetailsCmd.subCmd("-details");
            
            // The return text matches "$module list details" word for word, since both are bound
            // to list_details.
            listDetailsCmd.setReturns("A list of connected devices with additional information if devices found, else \"No Devices Found\"");
            
            commands.addCommand(listDetailsCmd);
        }
        
        {
            // The $log command takes four positional values. The same log factory is bound to
            // "$stream data add", which declares the same four arguments plus a fifth, timeFormat.
            String logCmdString = "$log";
            Command logCmd = new Command(logCmdString);
            logCmd.setDescription("Adds a channel/group value at a specified time");
            logCmd.setVersion(1);
            // Deprecated in favour of "$stream data add".
            logCmd.setDeprecated(true);
            
            // Metadata
            logCmd.addversion2CommandReference("$stream data add");
            logCmd.addSeeAlso("$stream data add");
    
            // Functionality
            logCmd.setQPSCommand(QPSCommandHandler.log());
    
            // Notes
            logCmd.addNote("Format: channelName channelGroup time value");
            // Two time forms are described here: a count of milliseconds, or a
            // days/hours/minutes/seconds form introduced by "e".
            logCmd.addNote("Time format: UNIX time in mS or exxxDxx:xx:xx.xxxx for daysDhours:minutes:seconds.xxx");
            // "endSeq" is a text value used as an interval end marker. The note quotes the call
            // form a client stream object would make.
            logCmd.addNote("To indicate the end marker of an interval then set the value to 'endSeq'; eg : myStream.addDataPoint(channelName, groupName, 'endSeq')");
            
            // Arguments
            Argument logArg0 = new Argument("channel", 0, Argument.Type.STRING, null);
            Argument logArg1 = new Argument("group", 1, Argument.Type.STRING, null);
            // Time is declared INT and value FLOAT, the same types used at indexes 2 and 3 in
            // "$stream data add".
            Argument logArg2 = new Argument("time", 2, Argument.Type.INT, null);
            Argument logArg3 = new Argument("value", 3, Argument.Type.FLOAT, null);
    
            logArg0.setDescription("Channel name");
            logArg1.setDescription("Group name");
            logArg2.setDescription("Time");
            // Worked example: "$log A voltage 1000 3.3" maps channel "A", group "voltage", time
            // "1000" and value "3.3" to indexes 0 to 3.
            logArg3.setDescription("Value");
            
            Arguments logArgs = new Arguments();
            logArgs.addArgument(logArg0);
            logArgs.addArgument(logArg1);
            logArgs.addArgument(logArg2);
            logArgs.addArgument(logArg3);            
            logCmd.args(logArgs);
            
            logCmd.setReturns("OK if successful, else Fail if an invalid group/channel or time are specified");
            
            commands.addCommand(logCmd);
        }
        
        {
            // The root "$qis" is followed by the "status" subcommand and takes no arguments. It is
            // not deprecated and has no version 2 reference.
            String qisStatusCmdString = "$qis";
            Command qisStatusCmd = new Command(qisStatusCmdString);
            qisStatusCmd.setDescription("Reports the connection status of QIS");
            qisStatusCmd.setVersion(1);

            // Functionality
            qisStatusCmd.setQPSCommand(QPSCommandHandler.qis_status());
            
            // Arguments
            qisStatusCmd.subCmd("status");
            
            // There are exactly two documented replies, "Connected" and "Not Connected"; no Fail
            // case is listed.
            qisStatusCmd.setReturns("\"Connected\" or \"Not Connected\"");
            
            commands.addCommand(qisStatusCmd);
        }
        
        {  
            // $read takes a start time and either an end time or an "l"-prefixed record count. Its
            // replacement, "$stream read", uses the same read factory with the label "$stream
            // read" and adds a timeFormat argument.
            String readCmdString = "$read";
            Command readCmd = new Command(readCmdString);
            readCmd.setDescription("Reads data between a given start time and either end time or number of records");
            readCmd.setVersion(1);
            readCmd.setDeprecated(true);
            
            // Metadata
            readCmd.addversion2CommandReference("$stream read");
            readCmd.addSeeAlso("$stream read");
    
            // Functionality
            readCmd.setQPSCommand(QPSCommandHandler.read("$read"));
    
            // Notes
            readCmd.addNote("Times are xxxDxx:xx:xx.xxxx for daysDhours:minutes:seconds.xxx, number of records is exactly what you'd expect");
            // Each returned row starts with the sample time as a long integer, followed by every
            // column in raw form, separated by single spaces.
            readCmd.addNote("Returns corresponding (long) sample time and all columns in raw format separated by ' ' spaces.");
    
            // Examples
            readCmd.addExample("$read 0 l100");
            
            // Arguments
            Argument readArg0 = new Argument("startTime", 0, Argument.Type.INT, null);
            // Worked example for "$read 0 l100": startTime is "0" and endTime_numRecords is
            // "l100", which means 100 records because of the leading "l".
            Argument readArg1 = new Argument("endTime_numRecords", 1, Argument.Type.STRING, null);
    
            readArg0.setDescription("Start time");
            // The description uses "lnumber of records" to show the letter l written directly
            // before the count.
            readArg1.setDescription("Number of records of form: [endTime | lnumber of records], in which the letter \"l\" denotes that the number of records is being specified");
            
            Arguments readArgs = new Arguments();
            readArgs.addArgument(readArg0);
            readArgs.addArgument(readArg1);            
            readCmd.args(readArgs);
            
            readCmd.setReturns("Read data if successful, else Fail if no connected device, or an invalid time argument");
            
            commands.addCommand(readCmd);
        }
        
        {
            // The root "$save" is followed by the "csv" subcommand. Here the flag letters are part
            // of each default value ("-lall", "-cyes", "-s,"), whereas "$stream export" uses bare
            // defaults ("all", "yes", ",") for the matching arguments.
            String saveCSVCmdString = "$save";
            Command saveCSVCmd = new Command(saveCSVCmdString);
            saveCSVCmd.setDescription("Saves to CSV format");
            saveCSVCmd.setVersion(1);
            // Deprecated in favour of "$stream export", which keeps these four arguments in the
            // same order and adds fileType, channels and defaultDirectory.
            saveCSVCmd.setDeprecated(true);
            
            // Metadata
            saveCSVCmd.addversion2CommandReference("$stream export");
            saveCSVCmd.addSeeAlso("$stream export");
    
            // Functionality
            saveCSVCmd.setQPSCommand(QPSCommandHandler.save_csv());
    
            // Notes
            saveCSVCmd.addNote("Format: $save csv \"file path/file name\" -l[ALL|Max lines per file] -c[yes/no] -s[\",\", \"\\t\", \";\", \" \"]");
            // When no file is given, the generated name is built from "csvExport" and a timestamp
            // in the yyyyMMddHHmmss pattern placed in the recording directory.
            saveCSVCmd.addNote("If no .csv file is specified then the following is assigned: .../path to recording directory/csvExport+yyyyMMddHHmmss.csv");
                        
            // Examples
            saveCSVCmd.addExample("$save csv filePath -11000 -cyes -s,");
            
            // Arguments
            Argument saveCSVCmdArg0 = new Argument("file", 0, Argument.Type.STRING, "");
            Argument saveCSVCmdArg1 = new Argument("maxLines", 1, Argument.Type.INT, "-lall");
            Argument saveCSVCmdArg2 = new Argument("lineTerminator", 2, Argument.Type.STRING, "-cyes");
            // The -s flag selects the separator character from the set listed in the note: comma,
            // tab, semicolon or space.
            Argument saveCSVCmdArg3 = new Argument("delimiter", 3, Argument.Type.STRING, "-s,");
            
        	// The empty-string default matches the description of the file as optional. When it is
        	// left empty, the note above gives the name that is assigned.
        	saveCSVCmdArg0.setDescription("The optional file to save the CSV data. If the file does not have a .csv extension then one is added.");
            saveCSVCmdArg1.setDescription("Maximum number of lines; -l[ALL|Max lines per file]");
            saveCSVCmdArg2.setDescription("Indicates whether a line terminator; acceptable values: -c[yes/no]");
            saveCSVCmdArg3.setDescription("Value separator; acceptable values: -s[\",\", \"\\t\", \";\", \" \"]");
        
            Arguments saveCSVCmdArgs = new Arguments();
            saveCSVCmdArgs.addArgument(saveCSVCmdArg0);
            saveCSVCmdArgs.addArgument(saveCSVCmdArg1);
            saveCSVCmdArgs.addArgument(saveCSVCmdArg2);
            saveCSVCmdArgs.addArgument(saveCSVCmdArg3);            
            // The arguments attach after "csv", so a full call is "$save csv" followed by the file
            // and the three flag values.
            saveCSVCmd.subCmd("csv").args(saveCSVCmdArgs);
            
            saveCSVCmd.setReturns("OK if successful, else Fail if an error occurred saving, an invalid file or argument was specified");
            
            commands.addCommand(saveCSVCmd);
        }
        
        {
            // $scan is not deprecated. Its one argument defaults to an empty string, so a bare
            // "$scan" is allowed, as the first example shows. In version 2, "$module scan" is
            // bound to module_scan rather than to the scan factory used here.
            String scanCmdString = "$scan";
            Command scanCmd = new Command(scanCmdString);
            scanCmd.setDescription("Scans for available devices");
            scanCmd.setVersion(1);
            
            // Metadata
            scanCmd.addSeeAlso("$module scan");
    
            // Functionality
            scanCmd.setQPSCommand(QPSCommandHandler.scan());
                        
            // Examples
            scanCmd.addExample("$scan");
            scanCmd.addExample("$scan tcp::192.168.1.90");
    
            // Arguments
            Argument scanCmdArg0 = new Argument("deviceSpecifier", 0, Argument.Type.STRING, "");
            
            // With the default empty value, the return text describes a scan for all devices. With
            // an address given, it describes a result for that single address.
            scanCmdArg0.setDescription("TCP/IP address to scan for devices");
            
            scanCmd.arg(scanCmdArg0);
            
            scanCmd.setReturns("\"Started network scan\" if scanning for all devices. \"Located Device: IP\" if the specified device is found, else \"No Elsano Device Found at: IP\"");
            
            commands.addCommand(scanCmd);
        }
        
        {
            // This block mirrors $hide channel. The colon-splitting rule is given here as a note,
            // while $hide gives it in the argument description.
            String showChannelCmdString = "$show";
            Command showChannelCmd = new Command(showChannelCmdString);
            showChannelCmd.setDescription("Shows a channel");
            showChannelCmd.setVersion(1);
            // Deprecated in favour of "$chart channel show", which takes channel and group as
            // separate arguments.
            showChannelCmd.setDeprecated(true);
            
            // Metadata
            showChannelCmd.addversion2CommandReference("$chart channel show");
            showChannelCmd.addSeeAlso("$hide channel");
            showChannelCmd.addSeeAlso("$chart channel hide");
            showChannelCmd.addSeeAlso("$chart channel show");
    
            // Functionality
            showChannelCmd.setQPSCommand(QPSCommandHandler.show_channel());
    
            // Notes
            showChannelCmd.addNote("Channel is a string split by \":\" and assumed the following order: #0 = name, #1 = groupName, #2+ ignore");
            
            // Arguments
            Argument showChannelArg0 = new Argument("channelInfo", 0, Argument.Type.STRING, null);
            
            showChannelArg0.setDescription("Channel information");
            
            // Call form: "$show channel A:voltage" shows channel "A" in group "voltage", following
            // the split rule in the note.
            showChannelCmd.subCmd("channel").arg(showChannelArg0);
            
            showChannelCmd.setReturns("OK if successful, else Fail if an invalid group/channel name or the channel is already shown");
            
            commands.addCommand(showChannelCmd);
        }
        
        {
            // $shutdown declares no arguments at all. Its return text says that supplying any
            // argument makes it fail.
            String shutdownCmdString = "$shutdown";
            Command shutdownCmd = new Command(shutdownCmdString);
            shutdownCmd.setDescription("Shuts down QPS");
            shutdownCmd.setVersion(1);

            // Functionality
            shutdownCmd.setQPSCommand(QPSCommandHandler.shutdown());

            shutdownCmd.setReturns("OK if successful, else Fail if any arguments are specified");
            
            commands.addCommand(shutdownCmd);
        }
        
        {
            // The root "$start" is followed by the "stream" subcommand. Both arguments have
            // empty-string defaults. The same start_stream factory is bound to "$stream record",
            // which declares identical arguments.
            String startStreamCmdString = "$start";
            Command startStreamCmd = new Command(startStreamCmdString);
            startStreamCmd.setDescription("Starts streaming");
            startStreamCmd.setVersion(1);
            // Deprecated in favour of "$stream record".
            startStreamCmd.setDeprecated(true);
            
            // Metadata
            startStreamCmd.addversion2CommandReference("$stream record");
            startStreamCmd.addSeeAlso("$stream record");
    
            // Functionality
            startStreamCmd.setQPSCommand(QPSCommandHandler.start_stream());
            
            // Arguments
            Argument startStreamCmdArg0 = new Argument("file", 0, Argument.Type.STRING, "");
            // Duration is declared INT, and its description gives the unit as seconds.
            Argument startStreamCmdArg1 = new Argument("duration", 1, Argument.Type.INT, "");
            
            Arguments startStreamCmdArgs = new Arguments();
            startStreamCmdArgs.addArgument(startStreamCmdArg0);
            // Here the arguments are added to the container before their descriptions are set,
            // which reverses the order used in most other blocks.
            startStreamCmdArgs.addArgument(startStreamCmdArg1);
            
            // In Java source, '\\' is a single backslash character. Following the description, a
            // specifier "C:\data\run1" would become "C:/data/run1".
            startStreamCmdArg0.setDescription("File specifier is of the form /dir/dir/dir/recordingName. Any '\\' characters are replaced with '/' character");
            startStreamCmdArg1.setDescription("Specifies the stream duration in seconds.");
            
            startStreamCmd.subCmd("stream").args(startStreamCmdArgs);
            
            startStreamCmd.setReturns("OK if successful, else Fail if no connected device is found, if a stream is already running, a stream did not start or an invalid recording directory is specified");
            
            commands.addCommand(startStreamCmd);
        }
        
        {
            // The root "$stats" is followed by the two-word chain "to csv" and one optional file
            // argument. The replacement, "$stream stats export", adds a fileType argument with
            // default "csv".
            String statsToCSVCmdString = "$stats";
            Command statsToCSVCmd = new Command(statsToCSVCmdString);
            statsToCSVCmd.setDescription("Saves the statistics to CSV format");
            statsToCSVCmd.setVersion(1);
            // Deprecated in favour of "$stream stats export".
            statsToCSVCmd.setDeprecated(true);
            
            // Metadata
            statsToCSVCmd.addversion2CommandReference("$stream stats export");
            statsToCSVCmd.addSeeAlso("$stream stats export");

            // Functionality
            statsToCSVCmd.setQPSCommand(QPSCommandHandler.stats_to_csv());

            // Arguments
            Argument statsToCSVArg0 = new Argument("file", 0, Argument.Type.STRING, "");
            
            statsToCSVArg0.setDescription("A single argument string specifying file path of form: *STREAM_DIR*+\"statsGrid\"+yyyyMMddHHmmss+\".csv\" - Path for data to be saved to.");
            
            // The argument attaches after the last word, "csv", so the call form is "$stats to
            // csv" followed by an optional path.
            statsToCSVCmd.subCmd("to").subCmd("csv").arg(statsToCSVArg0);
            
            // The only failure named is failing to create the file's parent directory. Note that
            // the reply here is spelled "FAIL" in upper case.
            statsToCSVCmd.setReturns("OK if successful, else FAIL if an error occurred creating the CSV file parent directory");
            
            commands.addCommand(statsToCSVCmd);
        }
        
        {
            // The root "$stop" is followed by the "stream" subcommand and takes no arguments. It
            // shares the stop_stream factory with the version 2 "$stream stop".
            String stopStreamCmdString = "$stop";
            Command stopStreamCmd = new Command(stopStreamCmdString);
            stopStreamCmd.setDescription("Stops streaming");
            stopStreamCmd.setVersion(1);
            stopStreamCmd.setDeprecated(true);
            
            // Metadata
            stopStreamCmd.addversion2CommandReference("$stream stop");
            stopStreamCmd.addSeeAlso("$stream stop");
    
            // Functionality
            stopStreamCmd.setQPSCommand(QPSCommandHandler.stop_stream());

            // Arguments
            stopStreamCmd.subCmd("stream");
            
            // The version 2 return text describes the same failure as not currently streaming.
            stopStreamCmd.setReturns("OK if successful, else Fail if no stream is currently running");
            
            commands.addCommand(stopStreamCmd);
        }
        
        {
            // This version 1 command shares the "$stream" root with every version 2 stream command
            // registered later. Only its "state" subcommand separates it from them, so that word
            // must not be reused under "$stream".
            String steamStateCmdString = "$stream";
            Command streamStateCmd = new Command(steamStateCmdString);
            streamStateCmd.setDescription("The current state of streaming");
            streamStateCmd.setVersion(1);

            // Functionality
            streamStateCmd.setQPSCommand(QPSCommandHandler.stream_state());

            // Arguments
            streamStateCmd.subCmd("state");
            
            // There are four possible state words, and no Fail case is documented.
            streamStateCmd.setReturns("One of the following: Stopped, Starting, Recording or Stopping");
            
            commands.addCommand(streamStateCmd);
        }
        
        {
            // The root "$take" is followed by the "snapshot" subcommand and one type argument,
            // which defaults to "all". Unlike "$chart snapshot", it declares no acceptable values
            // and no file path.
            String takeSnapshotCmdString = "$take";
            Command takeSnapshotCmd = new Command(takeSnapshotCmdString);
            takeSnapshotCmd.setDescription("Takes a snapshot of the chart, timeline and channels windows");
            takeSnapshotCmd.setVersion(1);
            // Deprecated in favour of "$chart snapshot".
            takeSnapshotCmd.setDeprecated(true);
            
            // Metadata
            takeSnapshotCmd.addversion2CommandReference("$chart snapshot");
            takeSnapshotCmd.addSeeAlso("$chart snapshot");
    
            // Functionality
            takeSnapshotCmd.setQPSCommand(QPSCommandHandler.take_snapshot());
            
            // Examples
            takeSnapshotCmd.addExample("$take snapshot --> default and captures chart+timeline+key");
            // Per the examples, "all" and the bare command both capture chart, timeline and key
            // together.
            takeSnapshotCmd.addExample("$take snapshot all --> same as default");
            takeSnapshotCmd.addExample("$take snapshot chart --> chart only");
            takeSnapshotCmd.addExample("$take snapshot chart,key --> chart+key");
            takeSnapshotCmd.addExample("$take snapshot chart,timeline --> chart+timeline");
            
            // Arguments
            Argument takeSnapshotArg0 = new Argument("type", 0, Argument.Type.STRING, "all");
            
            // Type is a comma-separated list. For example, "chart,key" yields a capture of the
            // chart plus the key, with the timeline left out.
            takeSnapshotArg0.setDescription("Type of snapshot to take consisting of a comma separated list of options: [all, chart, timeline, key]");
                        
            takeSnapshotCmd.subCmd("snapshot").arg(takeSnapshotArg0);
            
            takeSnapshotCmd.setReturns("OK if successful, else Fail if an invalid type is specified");
            
            commands.addCommand(takeSnapshotCmd);
        }
        
        {
            // $version takes no arguments and is not deprecated.
            String versionCmdString = "$version";
            Command versionCmd = new Command(versionCmdString);
            versionCmd.setDescription("Version number");
            versionCmd.setVersion(1);

            // Functionality
            versionCmd.setQPSCommand(QPSCommandHandler.version());

            versionCmd.setReturns("Version number");
            
            commands.addCommand(versionCmd);
        }
	}
	
	/**
	 * Registers the version 2 replacements named by the deprecated commands above, plus "$debug
	 * list commands". Many blocks share a root word ("$chart", "$module" or "$stream") and differ
	 * only in their subCmd chains. A new command here therefore needs a chain that no other block
	 * under that root already uses, including the version 1 "$stream state".
	 */
	private void buildCommandParser_version2()
	{
	    // This is the same Commands collection that the version 1 builder filled.
	    Commands commands = commandParser.getCommands();
	    
        {
            // This block takes channel and group as two arguments, where $hide channel took one
            // colon-joined string. In the example, group is written before channel in key=value
            // form, even though channel has index 0.
            String chartChannelHideCmdString = "$chart";
            Command chartChannelHideCmd = new Command(chartChannelHideCmdString);
            chartChannelHideCmd.setDescription("Hides a channel");
            // Version 2 commands carry no deprecation flag and no version 2 reference; they link
            // back to the older forms only through see-also text.
            chartChannelHideCmd.setVersion(2);
            
            // Metadata
            chartChannelHideCmd.addSeeAlso("$hide channel");
            chartChannelHideCmd.addSeeAlso("$show channel");
            chartChannelHideCmd.addSeeAlso("$chart channel show");
    
            // Functionality
            chartChannelHideCmd.setQPSCommand(QPSCommandHandler.chart_channel_hide());
            
            // Examples
            chartChannelHideCmd.addExample("$chart channel hide group=\"voltage\" channel=\"A\"");
            
            // Arguments
            Argument hideChannelArg0 = new Argument("channel", 0, Argument.Type.STRING, null);
            Argument hideChannelArg1 = new Argument("group", 1, Argument.Type.STRING, null);
            
            hideChannelArg0.setDescription("Channel");
            hideChannelArg1.setDescription("Group");
            
            Arguments chartChannelHideArgs = new Arguments();
            chartChannelHideArgs.addArgument(hideChannelArg0);
            chartChannelHideArgs.addArgument(hideChannelArg1);
            
            // The arguments attach after the two-word chain "channel hide", the counterpart of the
            // "channel show" chain in the next block.
            chartChannelHideCmd.subCmd("channel").subCmd("hide").args(chartChannelHideArgs);
            
            chartChannelHideCmd.setReturns("");
            chartChannelHideCmd.setReturns("OK if successful, else Fail if an invalid group/channel name or the channel is already hidden");
            
            commands.addCommand(chartChannelHideCmd);
        }
        
        {
            // This is the counterpart of "$chart channel hide". It has the same argument layout,
            // differs only in its handler and subcommand word, and links back to "$show channel".
            String chartChannelShowCmdString = "$chart";
            Command chartChannelShowCmd = new Command(chartChannelShowCmdString);
            chartChannelShowCmd.setDescription("Shows a channel");
            chartChannelShowCmd.setVersion(2);
            
            // Metadata
            chartChannelShowCmd.addSeeAlso("$show channel");
            chartChannelShowCmd.addSeeAlso("$hide channel");
            chartChannelShowCmd.addSeeAlso("$chart channel hide");
    
            // Functionality
            chartChannelShowCmd.setQPSCommand(QPSCommandHandler.chart_channel_show());
                        
            // Examples
            chartChannelShowCmd.addExample("$chart channel show group=\"voltage\" channel=\"A\"");
            
            // Arguments
            Argument showChannelArg0 = new Argument("channel", 0, Argument.Type.STRING, null);
            Argument showChannelArg1 = new Argument("group", 1, Argument.Type.STRING, null);
            
            showChannelArg0.setDescription("Channel");
            showChannelArg1.setDescription("Group");
            
            Arguments chartChannelShowArgs = new Arguments();
            chartChannelShowArgs.addArgument(showChannelArg0);
            chartChannelShowArgs.addArgument(showChannelArg1);
            
            // The same "channel" word starts both this chain and the hide chain; the second word,
            // "show" or "hide", decides which command is meant.
            chartChannelShowCmd.subCmd("channel").subCmd("show").args(chartChannelShowArgs);
            
            chartChannelShowCmd.setReturns("OK if successful, else Fail if an invalid group/channel name or the channel is already shown");
            
            commands.addCommand(chartChannelShowCmd);
        }
       
        {
            // $chart snapshot extends "$take snapshot" with a file path argument. It also declares
            // the snapshot type's allowed words, which the version 1 form left as free text.
            String chartSnapshotCmdString = "$chart";
            Command chartSnapshotCmd = new Command(chartSnapshotCmdString);
            chartSnapshotCmd.setDescription("Takes a snapshot of the chart, timeline and channels windows");
            chartSnapshotCmd.setVersion(2);
            
            // Metadata
            chartSnapshotCmd.addSeeAlso("$take snapshot");
    
            // Functionality
            chartSnapshotCmd.setQPSCommand(QPSCommandHandler.chart_snapshot());
            
            // Examples
            chartSnapshotCmd.addExample("$chart snapshot --> default and captures chart+timeline+key");
            chartSnapshotCmd.addExample("$chart snapshot all --> same as default");
            chartSnapshotCmd.addExample("$chart snapshot chart --> chart only");
            chartSnapshotCmd.addExample("$chart snapshot chart,key --> chart+key");
            chartSnapshotCmd.addExample("$chart snapshot chart,timeline --> chart+timeline");
            
            // Arguments
            Argument chartSnapshotArg0 = new Argument("type", 0, Argument.Type.STRING, "all");
            
            chartSnapshotArg0.setDescription("Type of snapshot to take consisting of a comma separated list of options: [all, chart, timeline, key]");
            // These are the four words the type may use; the default "all" is itself one of them.
            chartSnapshotArg0.addAcceptableValues(new String[] {"all", "chart", "timeline", "key"});
            // Marks type as accepting more than one of its listed values, which matches
            // comma-separated examples such as "chart,timeline".
            chartSnapshotArg0.setMultipleAcceptableValues(true);
            
            // filePath has index 1 and an empty-string default. The description says it overrides
            // the default archive path when given.
            Argument chartSnapshotArg1 = new Argument("filePath", 1, Argument.Type.STRING, "");
            
            chartSnapshotArg1.setDescription("Optional file path instead of using default archive path");
            
            Arguments chartSnapshotArgs = new Arguments();
            chartSnapshotArgs.addArgument(chartSnapshotArg0);
            chartSnapshotArgs.addArgument(chartSnapshotArg1);
            
            chartSnapshotCmd.setReturns("OK if successful, else Fail if an invalid file path is specified");
            
            chartSnapshotCmd.subCmd("snapshot").args(chartSnapshotArgs);;
            
            chartSnapshotCmd.setReturns("OK if successful, else Fail if an invalid file path is specified");
            
            commands.addCommand(chartSnapshotCmd);
        }
        
        {
            // The root "$debug" is followed by the chain "list commands", with no arguments. It
            // has no version 1 counterpart and no see-also entries.
            String debugListCommandsCmdString = "$debug";
            Command debugListCommandsCmd = new Command(debugListCommandsCmdString);
            debugListCommandsCmd.setDescription("Returns a list of commands");
            debugListCommandsCmd.setVersion(2);
            
            // Functionality
            debugListCommandsCmd.setQPSCommand(QPSCommandHandler.debug_list_commands());
            
            debugListCommandsCmd.subCmd("list").subCmd("commands");
            
            debugListCommandsCmd.setReturns("List of all commands");
            
            commands.addCommand(debugListCommandsCmd);
        }
        
        {
            // This is the version 2 form of $connect. It binds the same connect factory with the
            // label "$module connect" and attaches the device argument after the "connect"
            // subcommand.
            String moduleConnectCmdString = "$module";
            Command moduleConnectCmd = new Command(moduleConnectCmdString);
            moduleConnectCmd.setDescription("Connects to a specified device");
            moduleConnectCmd.setVersion(2);
            
            // Metadata
            moduleConnectCmd.addSeeAlso("$connect");
            moduleConnectCmd.addSeeAlso("$module disconnect");
    
            // Functionality
            moduleConnectCmd.setQPSCommand(QPSCommandHandler.connect("$module connect"));
    
            // Notes
            moduleConnectCmd.addNote("$module connect supports both device names and IP addresses");
                        
            // Examples
            moduleConnectCmd.addExample("$module connect usb::QTL1999-02-999");
            moduleConnectCmd.addExample("$module connect tcp::203.0.113.46");
            
            // Arguments
            Argument moduleConnectCmdArg0 = new Argument("device", 0, Argument.Type.STRING, null);
            
            moduleConnectCmdArg0.setDescription("Device ID");
            
            // Call form: "$module connect" followed by a device written with a "usb::" or "tcp::"
            // prefix, as in the examples above.
            moduleConnectCmd.subCmd("connect").arg(moduleConnectCmdArg0);
            
            moduleConnectCmd.setReturns("OK if successful, else Fail if the specified device cannot be found or if currently streaming");
            
            commands.addCommand(moduleConnectCmd);
        }
        
        {
            // This command is bound to the list factory, the same one used by $list. Only the
            // command words differ.
            String moduleListCmdString = "$module";
            Command moduleListCmd = new Command(moduleListCmdString);
            moduleListCmd.setDescription("Lists available devices");
            moduleListCmd.setVersion(2);
            
            // Metadata
            moduleListCmd.addSeeAlso("$list");
    
            // Functionality
            moduleListCmd.setQPSCommand(QPSCommandHandler.list());
            
            // Arguments
            moduleListCmd.subCmd("list");
            
            moduleListCmd.setReturns("A list of connected devices if devices found, else \"No Devices Found\"");
            
            commands.addCommand(moduleListCmd);
        }
        
        {
            // This command is bound to list_details, like "$list -details". Here the subcommand is
            // written "list details" as two words without a dash.
            String moduleListDetailsCmdString = "$module";
            Command moduleListDetailsCmd = new Command(moduleListDetailsCmdString);
            moduleListDetailsCmd.setDescription("Lists available device details");
            moduleListDetailsCmd.setVersion(2);
            
            // Metadata
            moduleListDetailsCmd.addSeeAlso("$list -details");
    
            // Functionality
            moduleListDetailsCmd.setQPSCommand(QPSCommandHandler.list_details());
            
            // Arguments
            moduleListDetailsCmd.subCmd("list").subCmd("details");
            
            moduleListDetailsCmd.setReturns("A list of connected devices with additional information if devices found, else \"No Devices Found\"");
            
            commands.addCommand(moduleListDetailsCmd);
        }
        
        {
            // This command uses the connected factory with the label "$module name". It is the
            // version 2 counterpart of $connected and takes no arguments.
            String moduleNameCmdString = "$module";
            Command moduleNameCmd = new Command(moduleNameCmdString);
            moduleNameCmd.setDescription("Returns the connected device ID");
            moduleNameCmd.setVersion(2);
            
            // Metadata
            moduleNameCmd.addSeeAlso("$connected");
    
            // Functionality
            moduleNameCmd.setQPSCommand(QPSCommandHandler.connected("$module name"));

            // Arguments
            moduleNameCmd.subCmd("name");

            moduleNameCmd.setReturns("The connected device if a valid connection is established, else \"Device not found\"");
            
            commands.addCommand(moduleNameCmd);
        }
        
        {
            // This command binds module_scan, not the scan factory used by $scan, although its
            // single argument matches $scan: the same name, index, type and empty default.
            String moduleScanCmdString = "$module";
            Command moduleScanCmd = new Command(moduleScanCmdString);
            moduleScanCmd.setDescription("Scans for available devices");
            moduleScanCmd.setVersion(2);
            
            // Metadata
            moduleScanCmd.addSeeAlso("$scan");
    
            // Functionality
            moduleScanCmd.setQPSCommand(QPSCommandHandler.module_scan());
                        
            // Examples
            moduleScanCmd.addExample("$module scan tcp::192.168.1.90");
    
            // Arguments
            Argument moduleScanCmdArg0 = new Argument("deviceSpecifier", 0, Argument.Type.STRING, "");
            
            moduleScanCmdArg0.setDescription("TCP/IP address to scan for devices");
            
            // With the empty default, "$module scan" alone is accepted. The example adds a "tcp::"
            // address after the "scan" word.
            moduleScanCmd.subCmd("scan").arg(moduleScanCmdArg0);
            
            moduleScanCmd.setReturns("\"Started network scan\" if scanning for all devices. \"Located Device: IP\" if the specified device is found, else \"No Elsano Device Found at: IP\"");
            
            commands.addCommand(moduleScanCmd);
        }
        
        {
            // This block replaces $annotate. Apart from time, every argument has a default, so the
            // examples supply only time and text; the other six rely on the defaults declared
            // below.
            String streamAnnotationAddCmdString = "$stream";
            Command streamAnnotationAddCmd = new Command(streamAnnotationAddCmdString);
            streamAnnotationAddCmd.setDescription("Adds an annotation");
            streamAnnotationAddCmd.setVersion(2);
            
            // Metadata
            streamAnnotationAddCmd.addSeeAlso("$stream comment add");
            streamAnnotationAddCmd.addSeeAlso("$annotate");
            streamAnnotationAddCmd.addSeeAlso("$comment");
    
            // Functionality
            streamAnnotationAddCmd.setQPSCommand(QPSCommandHandler.annotate_and_comment_2("$stream annotation add", AnnotationTypes.ANNOTATION));
    
            // Notes
            streamAnnotationAddCmd.addNote("Time can be either an elapsed time or Unix time, determined by the timeFormat argument which is set to elapsed time by default");
            
            // Examples
            streamAnnotationAddCmd.addExample("$stream annotation add 7S Annotation1");
            // 7500mS is 7.5 seconds, between the 7S and 00:00:08 times in the neighbouring
            // examples. The examples thus show three time forms: seconds, milliseconds and
            // hours:minutes:seconds.
            streamAnnotationAddCmd.addExample("$stream annotation add 7500mS Annotation2");
            streamAnnotationAddCmd.addExample("$stream annotation add 00:00:08 Annotation3");
            
            // Arguments
            Argument streamAnnotationArg0 = new Argument("time", 0, Argument.Type.STRING, null);
            Argument streamAnnotationArg1 = new Argument("text", 1, Argument.Type.STRING, "");
            Argument streamAnnotationArg2 = new Argument("extraText", 2, Argument.Type.STRING, "");
            // yPosition is INT with default "100". The description gives its range as 0 to 100, so
            // the default sits at the top of that range.
            Argument streamAnnotationArg3 = new Argument("yPosition", 3, Argument.Type.INT, "100");
            // The default type "Type1" differs from "Type2" in "$stream comment add", which keeps
            // the two kinds apart by default.
            Argument streamAnnotationArg4 = new Argument("type", 4, Argument.Type.STRING, "Type1");
            // Both colour defaults, "#FF0000", use the same value, so text and marker share one
            // colour unless either is set.
            Argument streamAnnotationArg5 = new Argument("colour", 5, Argument.Type.STRING, "#FF0000");
            Argument streamAnnotationArg6 = new Argument("textColour", 6, Argument.Type.STRING, "#FF0000");
            // Here timeFormat means the time basis, elapsed or unix. This differs from the
            // time-unit meaning the same argument name has in the stream start, stop and duration
            // commands.
            Argument streamAnnotationArg7 = new Argument("timeFormat", 7, Argument.Type.STRING, "elapsed");

            streamAnnotationArg0.setDescription("Annotation time");
            streamAnnotationArg1.setDescription("Annotation string");
            streamAnnotationArg2.setDescription("Additional annotation text");
            streamAnnotationArg3.setDescription("y position percentage on screen; range: [0:100]");
            streamAnnotationArg4.setDescription("Type string used when assigning colour and text colour");
            streamAnnotationArg5.setDescription("Colour in hex format. The default is #FF0000, which equates to red");
            streamAnnotationArg6.setDescription("Text colour in hex format. The default is #FF0000, which equates to red");
            streamAnnotationArg7.setDescription("Time format [\"elapsed\", \"unix\"]. The default is \"elapsed\"");
            
            // Only "elapsed" and "unix" are listed, and the "elapsed" default is one of them.
            streamAnnotationArg7.addAcceptableValues(new String[] {"elapsed", "unix"});
            
            Arguments streamAnnotationsAddArgs = new Arguments();
            streamAnnotationsAddArgs.addArgument(streamAnnotationArg0);
            streamAnnotationsAddArgs.addArgument(streamAnnotationArg1);
            streamAnnotationsAddArgs.addArgument(streamAnnotationArg2);
            streamAnnotationsAddArgs.addArgument(streamAnnotationArg3);
            streamAnnotationsAddArgs.addArgument(streamAnnotationArg4);
            streamAnnotationsAddArgs.addArgument(streamAnnotationArg5);
            streamAnnotationsAddArgs.addArgument(streamAnnotationArg6);
            streamAnnotationsAddArgs.addArgument(streamAnnotationArg7);
            
            // The eight arguments attach after "annotation add", in index order 0 to 7.
            streamAnnotationAddCmd.subCmd("annotation").subCmd("add").args(streamAnnotationsAddArgs);;
            
            streamAnnotationAddCmd.setReturns("OK if completed successfully, else Fail if the command did not process correctly or an invalid time is specified");
            
            commands.addCommand(streamAnnotationAddCmd);
        }
        
        {
            // Worked example from below: group "Voltage", channel "L1", analogCondition ">=",
            // analogConditionValue "220000", countType "Count", countValue "10" and annotation
            // "Annotation {COUNTER}". digitalCondition is left out, so it takes its default, "Not
            // Specified".
            String streamAutoAnnotationCndString = "$stream";
            Command streamAutoAnnotationCnd = new Command(streamAutoAnnotationCndString);
            streamAutoAnnotationCnd.setDescription("Automatically adds an annotation");
            streamAutoAnnotationCnd.setVersion(2);
            
            // Metadata
            streamAutoAnnotationCnd.addSeeAlso("$stream comment add");
            streamAutoAnnotationCnd.addSeeAlso("$annotate");
            streamAutoAnnotationCnd.addSeeAlso("$comment");
               
            // Examples
            streamAutoAnnotationCnd.addExample("$stream auto annotation group=\"Voltage\" channel=\"L1\" analogCondition=\">=\" analogConditionValue=\"220000\" countType=\"Count\" countValue=\"10\" annotation=\"Annotation {COUNTER}\"");
    
            // Functionality
            streamAutoAnnotationCnd.setQPSCommand(QPSCommandHandler.auto_annotate());
            
            // Arguments
            Argument streamAutoAnnotationArg0 = new Argument("group", 0, Argument.Type.STRING, null);
            Argument streamAutoAnnotationArg1 = new Argument("channel", 1, Argument.Type.STRING, null);
            // The "Not Specified" default is also present in the acceptable-values list below, so
            // it is among the listed values for this argument and for analogCondition.
            Argument streamAutoAnnotationArg2 = new Argument("digitalCondition", 2, Argument.Type.STRING, "Not Specified");
            Argument streamAutoAnnotationArg3 = new Argument("analogCondition", 3, Argument.Type.INT, "Not Specified");
            Argument streamAutoAnnotationArg4 = new Argument("analogConditionValue", 4, Argument.Type.STRING, "");
            // countType defaults to "Once" and countValue to "1", so without either argument the
            // annotation is triggered a single time.
            Argument streamAutoAnnotationArg5 = new Argument("countType", 5, Argument.Type.STRING, "Once");
            Argument streamAutoAnnotationArg6 = new Argument("countValue", 6, Argument.Type.STRING, "1");
            // The default text contains {COUNTER}; per the description, it is replaced by the
            // annotation counter.
            Argument streamAutoAnnotationArg7 = new Argument("annotation", 7, Argument.Type.STRING, "Annotation = {COUNTER}");

            streamAutoAnnotationArg0.setDescription("Channel group");
            streamAutoAnnotationArg1.setDescription("Channel name");
            streamAutoAnnotationArg2.setDescription("For digital trigger conditions and either \"On Rising\" or \"On Falling\"");
            streamAutoAnnotationArg3.setDescription("For analog conditions and either \">=\" or \"<=\"");
            // With ">=" and "220000", the description reads as triggering once the channel reaches
            // 220,000 mV, which is 220 V.
            streamAutoAnnotationArg4.setDescription("For analog conditions, specifies the condition value such as 220000 for annotation triggering at 220,000mV");
            streamAutoAnnotationArg5.setDescription("The count type and set to one of the following: \"Once\", \"Count\" or \"No Limit\"");
            streamAutoAnnotationArg6.setDescription("For count types set to \"Count\" this argument specifies the maximum number of times the annotation is to be triggered such as 1 or 10 times");           
            streamAutoAnnotationArg7.setDescription("Annotation text. Options {COUNTER} and {VALUE} insert annotation counter and signal value. Limit to 200 characters");
            
            streamAutoAnnotationArg2.addAcceptableValues(new String[] {"On Rising", "On Falling", "Not Specified"});
            streamAutoAnnotationArg3.addAcceptableValues(new String[] {">=", "<=", "Not Specified"});
            // Acceptable values are declared for the digital condition, the analog condition and
            // countType only. Group, channel, countValue and the annotation text are unrestricted
            // here.
            streamAutoAnnotationArg5.addAcceptableValues(new String[] {"Once", "Count", "No Limit"});
            
            Arguments streamAutoAnnotationArgs = new Arguments();
            streamAutoAnnotationArgs.addArgument(streamAutoAnnotationArg0);
            streamAutoAnnotationArgs.addArgument(streamAutoAnnotationArg1);
            streamAutoAnnotationArgs.addArgument(streamAutoAnnotationArg2);
            streamAutoAnnotationArgs.addArgument(streamAutoAnnotationArg3);
            streamAutoAnnotationArgs.addArgument(streamAutoAnnotationArg4);
            streamAutoAnnotationArgs.addArgument(streamAutoAnnotationArg5);
            streamAutoAnnotationArgs.addArgument(streamAutoAnnotationArg6);
            streamAutoAnnotationArgs.addArgument(streamAutoAnnotationArg7);
            
            // The arguments attach after "auto annotation", which does not clash with the
            // "annotation add" chain because the first words differ.
            streamAutoAnnotationCnd.subCmd("auto").subCmd("annotation").args(streamAutoAnnotationArgs);;
            
            streamAutoAnnotationCnd.setReturns("OK if completed successfully, else Fail if group, channel, condition type/value, count type/value or annotation text not specified,");
            
            commands.addCommand(streamAutoAnnotationCnd);
        }
        
        {
            // This block uses the same create_channel factory as "$create channel", with the label
            // "$stream channel add", and the same four arguments in the same order.
            String streamChannelAddCmdString = "$stream";
            Command streamChannelAddCmd = new Command(streamChannelAddCmdString);
            streamChannelAddCmd.setDescription("Creates a new channel");
            streamChannelAddCmd.setVersion(2);
            
            // Metadata
            streamChannelAddCmd.addSeeAlso("$create channel");
    
            // Functionality
            streamChannelAddCmd.setQPSCommand(QPSCommandHandler.create_channel("$stream channel add"));
    
            // Notes
            streamChannelAddCmd.addNote("A custom channel group name must be distinct from device group names");
            
            // Arguments
            Argument streamChannelAddArg0 = new Argument("channelName", 0, Argument.Type.STRING, null);
            Argument streamChannelAddArg1 = new Argument("channelGroup", 1, Argument.Type.STRING, null);
            Argument streamChannelAddArg2 = new Argument("baseUnits", 2, Argument.Type.STRING, null);
            Argument streamChannelAddArg3 = new Argument("usePrefix", 3, Argument.Type.STRING, null);
            
            streamChannelAddArg0.setDescription("Channel name");
            streamChannelAddArg1.setDescription("Channel group");
            streamChannelAddArg2.setDescription("Base units");
            streamChannelAddArg3.setDescription("Indicates whether to use a prefix; acceptable values are yes/no");
            
            // Unlike the version 1 form, usePrefix is restricted to "yes" or "no". Its fourth
            // constructor value is null, so no default is given.
            streamChannelAddArg3.addAcceptableValues(new String[] {"yes", "no"});
            
            Arguments streamChannelAddArgs = new Arguments();
            streamChannelAddArgs.addArgument(streamChannelAddArg0);
            streamChannelAddArgs.addArgument(streamChannelAddArg1);
            streamChannelAddArgs.addArgument(streamChannelAddArg2);
            streamChannelAddArgs.addArgument(streamChannelAddArg3);
            
            // The chain "channel add" is shared as a prefix with "channel add synthetic", which
            // the synthetic-channel builder registers later; that extra third word separates the
            // two commands.
            streamChannelAddCmd.subCmd("channel").subCmd("add").args(streamChannelAddArgs);
            
            streamChannelAddCmd.setReturns("OK if successful, else Fail if the custom channel/group names already exist or an error occurred creating the new channel");
            
            commands.addCommand(streamChannelAddCmd);
        }
        
        {
            // This command is bound to stream_channels and takes no arguments. It is the version 2
            // counterpart of $channels and has the same return text.
            String streamChannelsCmdString = "$stream";
            Command streamChannelsCmd = new Command(streamChannelsCmdString);
            streamChannelsCmd.setDescription("Returns details of the current channels");
            streamChannelsCmd.setVersion(2);
            
            // Metadata
            streamChannelsCmd.addSeeAlso("$channels");
    
            // Functionality
            streamChannelsCmd.setQPSCommand(QPSCommandHandler.stream_channels());

            // Arguments
            streamChannelsCmd.subCmd("channels");
            
            streamChannelsCmd.setReturns("A list of channels in the format: \"channelName groupName baseUnits\", such as \"12V voltage mV\"");
            
            commands.addCommand(streamChannelsCmd);
        }
        
        {
            // This block mirrors "$stream annotation add" but binds the COMMENT type. Only the
            // defaults differ: type "Type2", and "#FFFF00" for both colours.
            String streamCommentAddCmdString = "$stream";
            Command streamCommentAddCmd = new Command(streamCommentAddCmdString);
            streamCommentAddCmd.setDescription("Adds a comment");
            streamCommentAddCmd.setVersion(2);
            
            // Metadata
            streamCommentAddCmd.addSeeAlso("$stream annotation add");
            streamCommentAddCmd.addSeeAlso("$annotate");
            streamCommentAddCmd.addSeeAlso("$comment");
    
            // Functionality
            streamCommentAddCmd.setQPSCommand(QPSCommandHandler.annotate_and_comment_2("$stream comment add", AnnotationTypes.COMMENT));
    
            // Notes
            streamCommentAddCmd.addNote("Time can be either an elapsed time or Unix time, determined by the timeFormat argument which is set to elapsed time by default");
                        
            // Examples
            streamCommentAddCmd.addExample("$stream comment add 10.25S Comment1");
            // 11000mS is 11 seconds, placing this comment between the 10.25S and 00:00:12
            // examples.
            streamCommentAddCmd.addExample("$stream comment add 11000mS Comment2");
            streamCommentAddCmd.addExample("$stream comment add 00:00:12 Comment3");
            
            // Arguments
            Argument streamCommentArg0 = new Argument("time", 0, Argument.Type.STRING, null);
            Argument streamCommentArg1 = new Argument("text", 1, Argument.Type.STRING, "");
            Argument streamCommentArg2 = new Argument("extraText", 2, Argument.Type.STRING, "");
            Argument streamCommentArg3 = new Argument("yPosition", 3, Argument.Type.INT, "100");
            // "Type2" is the comment default, as against "Type1" for annotations.
            Argument streamCommentArg4 = new Argument("type", 4, Argument.Type.STRING, "Type2");
            Argument streamCommentArg5 = new Argument("colour", 5, Argument.Type.STRING, "#FFFF00");
            Argument streamCommentArg6 = new Argument("textColour", 6, Argument.Type.STRING, "#FFFF00");
            Argument streamCommentArg7 = new Argument("timeFormat", 7, Argument.Type.STRING, "elapsed");
            
            streamCommentArg0.setDescription("Comment time");
            streamCommentArg1.setDescription("Comment string");
            streamCommentArg2.setDescription("Additional comment text");
            streamCommentArg3.setDescription("y position percentage on screen; range: [0:100]");
            streamCommentArg4.setDescription("Type string used when assigning colour and text colour");
            streamCommentArg5.setDescription("Colour in hex format. The default is #FFFF00, which equates to yellow");
            streamCommentArg6.setDescription("Text colour in hex format. The default is #FFFF00, which equates to yellow");
            streamCommentArg7.setDescription("Time format [\"elapsed\", \"unix\"]. The default is \"elapsed\"");
            
            streamCommentArg7.addAcceptableValues(new String[] {"elapsed", "unix"});
            
            Arguments streamCommentAddArgs = new Arguments();
            streamCommentAddArgs.addArgument(streamCommentArg0);
            streamCommentAddArgs.addArgument(streamCommentArg1);
            streamCommentAddArgs.addArgument(streamCommentArg2);
            streamCommentAddArgs.addArgument(streamCommentArg3);
            streamCommentAddArgs.addArgument(streamCommentArg4);
            streamCommentAddArgs.addArgument(streamCommentArg5);
            streamCommentAddArgs.addArgument(streamCommentArg6);
            streamCommentAddArgs.addArgument(streamCommentArg7);
            
            // The arguments attach after "comment add"; the chain's first word is what separates
            // it from "annotation add".
            streamCommentAddCmd.subCmd("comment").subCmd("add").args(streamCommentAddArgs);
            
            streamCommentAddCmd.setReturns("OK if completed successfully, else Fail if the command did not process correctly or an invalid time is specified");
            
            commands.addCommand(streamCommentAddCmd);
        }
        
        {
            // This command binds the same log factory as $log and keeps $log's first four
            // arguments in order. It adds timeFormat at index 4 with default "elapsed".
            String streamDataAddCmdString = "$stream";
            Command streamDataAddCmd = new Command(streamDataAddCmdString);
            streamDataAddCmd.setDescription("Adds a channel/group value at a specified time");
            streamDataAddCmd.setVersion(2);
            
            // Metadata
            streamDataAddCmd.addSeeAlso("$log");
    
            // Functionality
            streamDataAddCmd.setQPSCommand(QPSCommandHandler.log());
    
            // Notes
            streamDataAddCmd.addNote("Format: channel group time value timeFormat");
            streamDataAddCmd.addNote("Time can be either an elapsed time or Unix time, determined by the timeFormat argument which is set to elapsed time by default");
            // The endSeq note is copied from $log, so both commands document the same interval-end
            // marker.
            streamDataAddCmd.addNote("To indicate the end marker of an interval then set the value to 'endSeq'; eg : myStream.addDataPoint(channelName, groupName, 'endSeq')");
            
            // Arguments
            Argument streamDataAddArg0 = new Argument("channel", 0, Argument.Type.STRING, null);
            Argument streamDataAddArg1 = new Argument("group", 1, Argument.Type.STRING, null);
            Argument streamDataAddArg2 = new Argument("time", 2, Argument.Type.INT, null);
            Argument streamDataAddArg3 = new Argument("value", 3, Argument.Type.FLOAT, null);
            // Because timeFormat is last and has a default, a call with only the four $log values
            // still fills every argument.
            Argument streamDataAddArg4 = new Argument("timeFormat", 4, Argument.Type.STRING, "elapsed");
    
            streamDataAddArg0.setDescription("Channel");
            streamDataAddArg1.setDescription("Group");
            streamDataAddArg2.setDescription("Time");
            streamDataAddArg3.setDescription("Value");
            streamDataAddArg4.setDescription("Time format [\"elapsed\", \"unix\"]. The default is \"elapsed\"");
            
            streamDataAddArg4.addAcceptableValues(new String[] {"elapsed", "unix"});
            
            Arguments streamDataAddArgs = new Arguments();
            streamDataAddArgs.addArgument(streamDataAddArg0);
            streamDataAddArgs.addArgument(streamDataAddArg1);
            streamDataAddArgs.addArgument(streamDataAddArg2);
            streamDataAddArgs.addArgument(streamDataAddArg3);
            streamDataAddArgs.addArgument(streamDataAddArg4);
            
            streamDataAddCmd.subCmd("data").subCmd("add").args(streamDataAddArgs);
            
            streamDataAddCmd.setReturns("OK if successful, else Fail if an invalid group/channel or time are specified");
            
            commands.addCommand(streamDataAddCmd);
        }
        
        {
            // This command covers "$save csv" with the flag letters removed from its defaults, and
            // adds fileType, channels and defaultDirectory. The first four indexes match the $save
            // arguments in order.
            String streamExportCmdString = "$stream";
            Command streamExportCmd = new Command(streamExportCmdString);
            streamExportCmd.setDescription("Saves to a given format");
            streamExportCmd.setVersion(2);
            
            // Metadata
            streamExportCmd.addSeeAlso("$save csv");
            streamExportCmd.addSeeAlso("$stream import");
    
            // Functionality
            streamExportCmd.setQPSCommand(QPSCommandHandler.stream_export());
            
            // Notes
            streamExportCmd.addNote("Format: $save csv file path/file name ALL|Max lines per file yes/no \",\", \"\\t\", \";\", \" \"");
            streamExportCmd.addNote("Argument file is optional and if not specified then a file name is assigned and of the form: ");
            // The generated name combines the file type, "Export" and a yyyyMMddHHmmss timestamp.
            // For example, the default fileType "csv" gives a name starting with "csvExport" and
            // ending ".csv".
            streamExportCmd.addNote("If no fileType file is specified then the following is assigned: .../path to recording directory/fileType+Export+yyyyMMddHHmmss.fileType");
            streamExportCmd.addNote("By default all channels are exported but can be filtered using argument \"channel\"");

            // Arguments
            Argument streamExportArg0 = new Argument("file", 0, Argument.Type.STRING, "");
            // maxLines is STRING here with default "all", whereas the $save form is declared INT.
            Argument streamExportArg1 = new Argument("maxLines", 1, Argument.Type.STRING, "all");
            Argument streamExportArg2 = new Argument("lineTerminator", 2, Argument.Type.STRING, "yes");
            Argument streamExportArg3 = new Argument("delimiter", 3, Argument.Type.STRING, ",");
            Argument streamExportArg4 = new Argument("fileType", 4, Argument.Type.STRING, "csv");
            // channels takes a comma list of group:channel pairs, such as
            // "voltage:5v,current:12v". Its default "all" exports every channel.
            Argument streamExportArg5 = new Argument("channels", 5, Argument.Type.STRING, "all");
            Argument streamExportArg6 = new Argument("defaultDirectory", 6, Argument.Type.STRING, "");
        	
        	streamExportArg0.setDescription("The file path to save the export");
            streamExportArg1.setDescription("Maximum number of lines");
            streamExportArg2.setDescription("Indicates whether a line terminator; acceptable values: [yes/no]");
            streamExportArg3.setDescription("Value separator; eg ,");
            streamExportArg4.setDescription("File type; eg CSV");
            streamExportArg5.setDescription("List of channels to export; eg \"voltage:5v,current:12v\" with the default set to \"all\"");
            streamExportArg6.setDescription("Sets the default csv file directory to save all exported files");
            
            streamExportArg2.addAcceptableValues(new String[] {"yes", "no"});
            // The accepted delimiters come from the CSVDelimiters enum rather than literals. The
            // same four entries are used for "$stream import", so the two commands accept the same
            // separators.
            streamExportArg3.addAcceptableValues(new String[] {CSVDelimiters.TAB.getString(), CSVDelimiters.SEMICOLON.getString(), CSVDelimiters.COMMA.getString(), CSVDelimiters.SPACE.getString()});
            
            Arguments streamExportArgs = new Arguments();
            streamExportArgs.addArgument(streamExportArg0);
            streamExportArgs.addArgument(streamExportArg1);
            streamExportArgs.addArgument(streamExportArg2);
            streamExportArgs.addArgument(streamExportArg3);
            streamExportArgs.addArgument(streamExportArg4);
            streamExportArgs.addArgument(streamExportArg5);
            streamExportArgs.addArgument(streamExportArg6);
            
            // The arguments attach after the single word "export". "export status" extends that
            // chain by one word for the next command.
            streamExportCmd.subCmd("export").args(streamExportArgs);
            
            streamExportCmd.setReturns("OK if successful, else Fail if an error occurred saving, an invalid file or argument was specified");
            
            commands.addCommand(streamExportCmd);
        }
        
        {
            // This command takes no arguments and reports on an export started by "$stream
            // export". Its documented replies are "COMPLETE" or "IN PROGRESS".
            String streamExportStatusCmdString = "$stream";
            Command streamExportStatusCmd = new Command(streamExportStatusCmdString);
            streamExportStatusCmd.setDescription("Checks the status of export operation.");
            streamExportStatusCmd.setVersion(2);

            // Functionality
            streamExportStatusCmd.setQPSCommand(QPSCommandHandler.stream_export_status());
            
            // Notes
            streamExportStatusCmd.addNote("Returns \"COMPLETE\" if the export is complete, otherwise returns \"IN PROGRESS\".");

            // Arguments
            streamExportStatusCmd.subCmd("export").subCmd("status");
            
            streamExportStatusCmd.setReturns("\"COMPLETE\" if complete or \"IN PROGRESS\" if in progress");
            
            commands.addCommand(streamExportStatusCmd);
        }
        
        {
            // Worked example from the third sample: file and channels are given, minTime is "1S"
            // and maxTime is "10S". fileType "csv", delimiter ",", offsetTime "0nS" and timeFormat
            // "elapsed" come from their defaults.
            String streamImportCmdString = "$stream";
            Command streamImportCmd = new Command(streamImportCmdString);
            streamImportCmd.setDescription("Imports from a given format");
            streamImportCmd.setVersion(2);
            
            // Metadata
            streamImportCmd.addSeeAlso("$stream export");
            streamImportCmd.addSeeAlso("$convert csv");
    
            // Functionality
            streamImportCmd.setQPSCommand(QPSCommandHandler.stream_import());
            
            // Notes
            streamImportCmd.addNote("The file must contain an extension that matches the one specified in fileType. This is used as a check.");
                        
            // Examples
            streamImportCmd.addExample("$stream import file=\"C:\\Temp\\data.csv\"");
            streamImportCmd.addExample("$stream import file=\"C:\\Temp\\data.csv\" channels=\"voltage:12v,current:12v\"");
            streamImportCmd.addExample("$stream import file=\"C:\\Temp\\data.csv\" channels=\"voltage:12v,current:12v\" minTime=1S maxTime=10S");

            // Arguments
            Argument streamImportArg0 = new Argument("file", 0, Argument.Type.STRING, "");
            Argument streamImportArg1 = new Argument("fileType", 1, Argument.Type.STRING, "csv");
            Argument streamImportArg2 = new Argument("delimiter", 2, Argument.Type.STRING, ",");
            Argument streamImportArg3 = new Argument("minTime", 3, Argument.Type.STRING, "0nS");
            // A maxTime of "-1nS" is the sentinel for reading to the end, and a minTime of "0nS"
            // means reading from the start. Together, the defaults import the whole file.
            Argument streamImportArg4 = new Argument("maxTime", 4, Argument.Type.STRING, "-1nS");
            // offsetTime defaults to "0nS", meaning no shift. A value such as "10mS" would shift
            // imported times by 10 milliseconds, according to the description.
            Argument streamImportArg5 = new Argument("offsetTime", 5, Argument.Type.STRING, "0nS");
            Argument streamImportArg6 = new Argument("channels", 6, Argument.Type.STRING, "all");
            Argument streamImportArg7 = new Argument("timeFormat", 7, Argument.Type.STRING, "elapsed");
        	
        	streamImportArg0.setDescription("The file path to be imported");
            streamImportArg1.setDescription("File type; eg CSV");
            streamImportArg2.setDescription("Value separator; eg ,");
            // The delimiter restriction is set in the middle of the description calls, and it
            // lists the same four CSVDelimiters entries as "$stream export".
            streamImportArg2.addAcceptableValues(new String[] {CSVDelimiters.TAB.getString(), CSVDelimiters.SEMICOLON.getString(), CSVDelimiters.COMMA.getString(), CSVDelimiters.SPACE.getString()});
            streamImportArg3.setDescription("The minimum time value; eg 100mS. The default value of 0nS indicates reading from the start");
            streamImportArg4.setDescription("The maximum time value; eg 800mS. The default value of -1nS indicates reading to the end");
            streamImportArg5.setDescription("The offset time value; eg 10mS. The default value of 0nS indicates there is no offset");
            streamImportArg6.setDescription("List of channels to import; eg \"voltage:5v,current:12v\" with the default set to \"all\"");
            streamImportArg7.setDescription("Time format [\"elapsed\", \"unix\"]. The default is \"elapsed\"");
            
            streamImportArg7.addAcceptableValues(new String[] {"elapsed", "unix"});
            
            Arguments streamImportArgs = new Arguments();
            streamImportArgs.addArgument(streamImportArg0);
            streamImportArgs.addArgument(streamImportArg1);
            streamImportArgs.addArgument(streamImportArg2);
            streamImportArgs.addArgument(streamImportArg3);
            streamImportArgs.addArgument(streamImportArg4);
            streamImportArgs.addArgument(streamImportArg5);
            streamImportArgs.addArgument(streamImportArg6);
            streamImportArgs.addArgument(streamImportArg7);
            
            streamImportCmd.subCmd("import").args(streamImportArgs);
            
            streamImportCmd.setReturns("OK if successful, else Fail if an invalid file");
            
            commands.addCommand(streamImportCmd);
        }
        
        {    
            // This block binds the read factory with the label "$stream read". The second argument
            // is named endTime rather than endTime_numRecords, but the example still passes "l100"
            // in that position.
            String streamReadCmdString = "$stream";
            Command streamReadCmd = new Command(streamReadCmdString);
            streamReadCmd.setDescription("Reads data between from a given start time and either end time or number of records");
            streamReadCmd.setVersion(2);
            
            // Metadata
            streamReadCmd.addSeeAlso("$read");
    
            // Functionality
            streamReadCmd.setQPSCommand(QPSCommandHandler.read("$stream read"));
    
            // Notes
            streamReadCmd.addNote("Time can be either an elapsed time or Unix time, determined by the timeFormat argument which is set to elapsed time by default");
    
            // Examples
            streamReadCmd.addExample("$stream read 0 l100");
            
            // Arguments
            Argument streamReadArg0 = new Argument("startTime", 0, Argument.Type.INT, null);
            Argument streamReadArg1 = new Argument("endTime", 1, Argument.Type.STRING, null);
            // timeFormat is the third argument with default "elapsed", so the two-value call
            // "$stream read 0 l100" uses elapsed time.
            Argument streamReadArg2 = new Argument("timeFormat", 2, Argument.Type.STRING, "elapsed");
    
            streamReadArg0.setDescription("Start time");
            streamReadArg1.setDescription("End time");
            streamReadArg2.setDescription("Time format [\"elapsed\", \"unix\"]. The default is \"elapsed\"");
            
            streamReadArg2.addAcceptableValues(new String[] {"elapsed", "unix"});
            
            Arguments streamReadArgs = new Arguments();
            streamReadArgs.addArgument(streamReadArg0);
            streamReadArgs.addArgument(streamReadArg1);
            streamReadArgs.addArgument(streamReadArg2);
            
            streamReadCmd.subCmd("read").args(streamReadArgs);
            
            streamReadCmd.setReturns("Read data if successful, else Fail if no connected device, or an invalid time argument");
            
            commands.addCommand(streamReadCmd);
        }
        
        {
            // This block binds start_stream, like "$start stream", and declares the same file and
            // duration arguments under the single subcommand word "record".
            String streamRecordCmdString = "$stream";
            Command streamRecordCmd = new Command(streamRecordCmdString);
            streamRecordCmd.setDescription("Starts streaming");
            streamRecordCmd.setVersion(2);
            
            // Metadata
            streamRecordCmd.addSeeAlso("$start stream");
    
            // Functionality
            streamRecordCmd.setQPSCommand(QPSCommandHandler.start_stream());
            
            // Arguments
            Argument streamRecordArg0 = new Argument("file", 0, Argument.Type.STRING, "");
            Argument streamRecordArg1 = new Argument("duration", 1, Argument.Type.INT, "");
            
            Arguments streamRecordArgs = new Arguments();
            streamRecordArgs.addArgument(streamRecordArg0);
            streamRecordArgs.addArgument(streamRecordArg1);
            
            streamRecordArg0.setDescription(  "File specifier of the form /dir/dir/dir/recordingName. Any '\\' characters are replaced with '/' character");
            streamRecordArg1.setDescription("Specifies the stream duration in seconds.");
            
            // "record" alone is the chain here, while "record duration" under the same root is a
            // separate command registered by the additional builder.
            streamRecordCmd.subCmd("record").args(streamRecordArgs);
            
            streamRecordCmd.setReturns("OK if successful, else Fail if no connected device is found, if a stream is already running, a stream did not start or an invalid recording directory is specified");
            
            commands.addCommand(streamRecordCmd);
        }
        
        {
            // This chain has three words, "stats export status", and no arguments. It reports on
            // the job started by "$stream stats export", whose chain is the first two words of
            // this one.
            String streamStatsExportStatusCmdString = "$stream";
            Command streamStatsExportStatusCmd = new Command(streamStatsExportStatusCmdString);
            streamStatsExportStatusCmd.setDescription("Checks the status of the stats export operation.");
            streamStatsExportStatusCmd.setVersion(2);
            
            // Functionality
            streamStatsExportStatusCmd.setQPSCommand(QPSCommandHandler.stream_stats_export_status());
            
            // Arguments
            streamStatsExportStatusCmd.subCmd("stats").subCmd("export").subCmd("status");
            
            streamStatsExportStatusCmd.setReturns("\"COMPLETE\" if completed, or \"IN PROGRESS\" if in progress");
            
            commands.addCommand(streamStatsExportStatusCmd);
        }
        
        {
            // This block replaces "$stats to csv". It keeps the file argument at index 0 and adds
            // fileType with default "csv".
            String streamStatsExportCmdString = "$stream";
            Command streamStatsExportCmd = new Command(streamStatsExportCmdString);
            streamStatsExportCmd.setDescription("Saves the statistics to a given format");
            streamStatsExportCmd.setVersion(2);
            
            // Metadata
            streamStatsExportCmd.addSeeAlso("$stats to csv");

            // Functionality
            streamStatsExportCmd.setQPSCommand(QPSCommandHandler.stream_stats_export());

            // Arguments
            Argument streamStatsExportCmdArg0 = new Argument("file", 0, Argument.Type.STRING, "");
            Argument streamStatsExportCmdArg1 = new Argument("fileType", 1, Argument.Type.STRING, "csv");
            
            streamStatsExportCmdArg0.setDescription("Single argument string specifying file path of form: *STREAM_DIR*+\"statsGrid\"+yyyyMMddHHmmss+\".csv\" - Path for data to be saved to.");
            streamStatsExportCmdArg1.setDescription("Type of export file; eg .csv");
            
            Arguments streamStatsExportCmdArgs = new Arguments();
            streamStatsExportCmdArgs.addArgument(streamStatsExportCmdArg0);
            streamStatsExportCmdArgs.addArgument(streamStatsExportCmdArg1);
            
            streamStatsExportCmd.subCmd("stats").subCmd("export").args(streamStatsExportCmdArgs);
            
            // As with $stats to csv, the only failure named is parent-directory creation, again
            // spelled "FAIL".
            streamStatsExportCmd.setReturns("OK if successful, else FAIL if an error occurred creating the file parent directory");
            
            commands.addCommand(streamStatsExportCmd);
        }
        
        {
            // This command binds get_custom_stats_range, the factory of "$get custom stats range",
            // not the get_stats factory of "$get stats". Both time arguments are INT with empty
            // defaults.
            String streamStatsTableCmdString = "$stream";
            Command streamStatsTableCmd = new Command(streamStatsTableCmdString);
            streamStatsTableCmd.setDescription("Returns statistics");
            streamStatsTableCmd.setVersion(2);
            
            // Metadata
            streamStatsTableCmd.addSeeAlso("$get stats");
            streamStatsTableCmd.addSeeAlso("$get custom stats range");
    
            // Functionality
            streamStatsTableCmd.setQPSCommand(QPSCommandHandler.get_custom_stats_range());
    
            // Notes
            streamStatsTableCmd.addNote("Time can be either an elapsed time or Unix time, determined by the timeFormat argument which is set to elapsed time by default");
            
            // Arguments
            Argument streamStatsTableArg0 = new Argument("startTime", 0, Argument.Type.INT, "");
            Argument streamStatsTableArg1 = new Argument("endTime", 1, Argument.Type.INT, "");
            Argument streamStatsTableArg2 = new Argument("timeFormat", 2, Argument.Type.STRING, "elapsed");
            
            // The description allows either an hours:minutes:seconds time or a number with a unit,
            // such as 100mS for a tenth of a second.
            streamStatsTableArg0.setDescription("Start time. Time format is either HMS or a (time,unit) pair; eg 100mS");
            streamStatsTableArg1.setDescription("End time. Time format is either HMS or a (time,unit) pair; eg 100mS");
            streamStatsTableArg2.setDescription("Time format [\"elapsed\", \"unix\"]. The default is \"elapsed\"");
            
            // As in the other stream commands, timeFormat here means elapsed or unix, not a time
            // unit.
            streamStatsTableArg2.addAcceptableValues(new String[] {"elapsed", "unix"});
            
            Arguments streamStatsTableArgs = new Arguments();
            streamStatsTableArgs.addArgument(streamStatsTableArg0);
            streamStatsTableArgs.addArgument(streamStatsTableArg1);
            streamStatsTableArgs.addArgument(streamStatsTableArg2);
            
            streamStatsTableCmd.subCmd("stats").subCmd("table").args(streamStatsTableArgs);
            
            streamStatsTableCmd.setReturns("Table of statistics, or Fail of no device connected or an invalid time argument");
            
            commands.addCommand(streamStatsTableCmd);
        }
        
        {
            // This command binds stop_stream, like "$stop stream". The single word "stop" is also
            // the first word of the "stop time" chain registered later, which is a separate
            // command.
            String streamStopCmdString = "$stream";
            Command streamStopCmd = new Command(streamStopCmdString);
            streamStopCmd.setDescription("Stops streaming");
            streamStopCmd.setVersion(2);
            
            // Metadata
            streamStopCmd.addSeeAlso("$stop stream");
    
            // Functionality
            streamStopCmd.setQPSCommand(QPSCommandHandler.stop_stream());

            // Arguments
            streamStopCmd.subCmd("stop");
            
            streamStopCmd.setReturns("OK if successful, else Fail if not currently streaming");
            
            commands.addCommand(streamStopCmd);
        }
	}
	
	/**
	 * Registers version 2 commands that have no version 1 predecessor: chart repositioning, CSV
	 * conversion, disconnect, opening recordings, progress checks, showing or hiding the
	 * application, and stream annotation and timing queries. They follow the same block pattern
	 * and write into the same Commands collection.
	 */
	private void buildCommandParser_version2_additional()
	{
	    Commands commands = commandParser.getCommands();
	    
        {
            // The start and end times are both required, since neither has a default. The note
            // requires each to be above zero and start to come before end; "10S 20S" meets all
            // three conditions.
            String chartRepositionCmdString = "$chart";
            Command chartRepositionCmd = new Command(chartRepositionCmdString);
            chartRepositionCmd.setDescription("Sets the chart main view to the specified start and end times");
            chartRepositionCmd.setVersion(2);
    
            // Functionality
            chartRepositionCmd.setQPSCommand(QPSCommandHandler.chart_reposition());
    
            // Notes
            chartRepositionCmd.addNote("Both the start and end times are specified as a time-unit pair; for example: 100mS");
            chartRepositionCmd.addNote("startTime > 0, endTime > 0 and startTime < endTime");
                        
            // Examples
            chartRepositionCmd.addExample("$chart reposition 10S 20S");
            
            // Arguments
            Argument chartRepositionCmdArg0 = new Argument("startTime", 0, Argument.Type.STRING, null);
            chartRepositionCmdArg0.setDescription("Start time");
            
            Argument chartRepositionCmdArg1 = new Argument("endTime", 1, Argument.Type.STRING, null);
            chartRepositionCmdArg1.setDescription("End time");
            
            Arguments chartRepositionCmdArgs = new Arguments();
            chartRepositionCmdArgs.addArgument(chartRepositionCmdArg0);
            chartRepositionCmdArgs.addArgument(chartRepositionCmdArg1);
            
            chartRepositionCmd.subCmd("reposition").args(chartRepositionCmdArgs);
            
            chartRepositionCmd.setReturns("OK if successful, else Fail if no device connected or invalid start/end times are specifiied");
            
            commands.addCommand(chartRepositionCmd);
        }
        
        {
            // The root "$convert" is followed by the "csv" subcommand. from and to are required,
            // and prefix defaults to "None". Several source files go comma-joined into the single
            // from argument, as in the second example.
            String convertCmdString = "$convert";
            Command convertCmd = new Command(convertCmdString);
            convertCmd.setDescription("Converts one or more CSV files [.csv] to a QPS recording [.qps]");
            convertCmd.setVersion(2);
            
            // Metadata
            convertCmd.addSeeAlso("$stream import");
    
            // Functionality
            convertCmd.setQPSCommand(QPSCommandHandler.convert());
    
            // Notes
            convertCmd.addNote("For a \"to\" file such as \"c:\\recordings\\rec1\\rec1.qps\" the base directory \"c:\\recordings\" must exist, but the newly created recording directory \"c:\\recordings\\rec1\" must not already exist as this will be created as part of the conversion");
            convertCmd.addNote("All channels detected in the \"from\" file(s) are converted.");
			convertCmd.addNote("Multiple CSV files are comma-separated in the \"from\" argument.");
			convertCmd.addNote("Channel name prefixes are added by way of the \"prefix\" argument. For example, a prefix of \"F\" would apply prefix \"F1\" to the first CSV file, \"F2\" to the second CSV file, and so on. Prefixes are only necessary for two or more files and when channel name clashes will result from merging the CSV files.");
                        
            // Examples
            convertCmd.addExample("$convert csv from=\"c:\\temp\\rec1.csv\" to=\"c:\\recordings\\rec1\\rec.qps\"");
            convertCmd.addExample("$convert csv from=\"c:\\temp\\rec1.csv,c:\\temp\\rec2.csv\" to=\"c:\\recordings\\rec1\\rec.qps\"");
            convertCmd.addExample("$convert csv from=\"c:\\temp\\rec1.csv,c:\\temp\\rec2.csv\" to=\"c:\\recordings\\rec1\\rec.qps\" prefix=\"F\"");
            
            // Arguments
            Argument convertCmdArg0 = new Argument("from", 0, Argument.Type.STRING, null);
            convertCmdArg0.setDescription("From .csv file(s)");
            
            Argument convertCmdArg1 = new Argument("to", 1, Argument.Type.STRING, null);
            convertCmdArg1.setDescription("To .qps file");
            
            // The default "None" is a literal word rather than an empty string. Per the note, a
            // prefix only matters when two or more files are merged and channel names would clash.
            Argument convertCmdArg2 = new Argument("prefix", 2, Argument.Type.STRING, "None");
            convertCmdArg2.setDescription("Channel name prefix");
            
            Arguments convertCmdArgs = new Arguments();
            convertCmdArgs.addArgument(convertCmdArg0);
            convertCmdArgs.addArgument(convertCmdArg1);
            convertCmdArgs.addArgument(convertCmdArg2);
            
            convertCmd.subCmd("csv").args(convertCmdArgs);
            
            convertCmd.setReturns("OK if successful, else Fail if invalid from/to arguments or the conversion failed");
            
            commands.addCommand(convertCmd);
        }
        
        {
            // This command takes no arguments and has no version 1 counterpart, though it lists
            // $connect and "$module connect" as related.
            String moduleDisconnectCmdString = "$module";
            Command moduleDisconnectCmd = new Command(moduleDisconnectCmdString);
            moduleDisconnectCmd.setDescription("Disconnects the current connection");
            moduleDisconnectCmd.setVersion(2);
            
            // Metadata
            moduleDisconnectCmd.addSeeAlso("$connect");
            moduleDisconnectCmd.addSeeAlso("$module connect");
    
            // Functionality
            moduleDisconnectCmd.setQPSCommand(QPSCommandHandler.module_disconnect());
            
            // Arguments
            moduleDisconnectCmd.subCmd("disconnect");
            
            moduleDisconnectCmd.setReturns("OK if successful, else Fail if no currently connected to a device");
            
            commands.addCommand(moduleDisconnectCmd);
        }
        
        {
            // The root "$open" is followed by the "recording" subcommand and one required qpsFile
            // argument, in key=value form in the example.
            String openRecordingCmdString = "$open";
            Command openRecordingCmd = new Command(openRecordingCmdString);
            openRecordingCmd.setDescription("Opens a recording");
            openRecordingCmd.setVersion(2);
    
            // Functionality
            openRecordingCmd.setQPSCommand(QPSCommandHandler.open_recording());
            
            // Examples
            openRecordingCmd.addExample("$open recording qpsFile=\"C:\\quarch\\recordings\\AC\\AC_Gen_test\\AC_Gen_Test.qps\"");
            
            // Arguments
            Argument openRecordingCmdArg0 = new Argument("qpsFile", 0, Argument.Type.STRING, null);
            openRecordingCmdArg0.setDescription(".qps file");
            
            Arguments openRecordingCmdArgs = new Arguments();
            openRecordingCmdArgs.addArgument(openRecordingCmdArg0);
            
            openRecordingCmd.subCmd("recording").args(openRecordingCmdArgs);
            
            openRecordingCmd.setReturns("OK if successful, else Fail if an invalid .qps file argument");
            
            commands.addCommand(openRecordingCmd);
        }
        
        {
            // The task argument is restricted to the single value "open recording", so checking
            // progress on other tasks means extending this list.
            String progressCheckCmdString = "$progress";
            Command progressCheckCmd = new Command(progressCheckCmdString);
            progressCheckCmd.setDescription("Checks the progress of a specific QPS task");
            progressCheckCmd.setVersion(2);
    
            // Functionality
            progressCheckCmd.setQPSCommand(QPSCommandHandler.progress_check());
            
            // Examples
            progressCheckCmd.addExample("$progress check task=\"open recording\"");
    
            // Arguments
            Argument progressCheckCmdArg0 = new Argument("task", 0, Argument.Type.STRING, null);
            progressCheckCmdArg0.setDescription("The task to be checked");
            progressCheckCmdArg0.addAcceptableValues(new String[] {"open recording"});
            // Set explicitly to false, which makes task take exactly one of its listed values,
            // unlike the snapshot type argument, which accepts several.
            progressCheckCmdArg0.setMultipleAcceptableValues(false);
 
            Arguments progressCheckCmdArgs = new Arguments();
            progressCheckCmdArgs.addArgument(progressCheckCmdArg0);
            
            progressCheckCmd.subCmd("check").args(progressCheckCmdArgs);
            
            progressCheckCmd.setReturns("Percentage complete, or Fail if no task has been specified");
            
            commands.addCommand(progressCheckCmd);
        }
        
        {
            // This command takes no arguments. It pairs with "$qps show", and each names the other
            // in its see-also entry.
            String qpsHideCmdString = "$qps";
            Command qpsHideCmd = new Command(qpsHideCmdString);
            qpsHideCmd.setDescription("Hides the QPS application");
            qpsHideCmd.setVersion(2);
            
            // Metadata
            qpsHideCmd.addSeeAlso("$qps show");
    
            // Functionality
            qpsHideCmd.setQPSCommand(QPSCommandHandler.qps_hide());
            
            // Arguments
            qpsHideCmd.subCmd("hide");
            qpsHideCmd.setReturns("OK if successful, else Fail if failed to hide the application");
            
            commands.addCommand(qpsHideCmd);
        }
        
        {
            // This is the counterpart of "$qps hide", differing only in its handler and the
            // subcommand word "show".
            String qpsShowCmdString = "$qps";
            Command qpsShowCmd = new Command(qpsShowCmdString);
            qpsShowCmd.setDescription("Shows the QPS application");
            qpsShowCmd.setVersion(2);
            
            // Metadata
            qpsShowCmd.addSeeAlso("$qps hide");
    
            // Functionality
            qpsShowCmd.setQPSCommand(QPSCommandHandler.qps_show());
            
            // Arguments
            qpsShowCmd.subCmd("show");
            qpsShowCmd.setReturns("OK if successful, else Fail if failed to show the application");
            
            commands.addCommand(qpsShowCmd);
        }
        
        {
            // The chain is "annotations list", with one type filter. The defaults "all",
            // "annotations" and "comments" are the only accepted values, and "all" is among them.
            String annotationsListCmdString = "$stream";
            Command annotationsListCmd = new Command(annotationsListCmdString);
            annotationsListCmd.setDescription("Returns a list of all annotations");
            annotationsListCmd.setVersion(2);
            
            // Metadata
            annotationsListCmd.addSeeAlso("$stream annotations table");
    
            // Functionality
            annotationsListCmd.setQPSCommand(QPSCommandHandler.stream_annotations_list());
    
            // Notes
            annotationsListCmd.addNote("If the annotation text is empty then \"Annotation ?\" or \"Comment ?\" is used for annotations and comments respectively");
            // The same two notes appear on "$stream annotations table". Both say that empty texts
            // are replaced by "Annotation ?" or "Comment ?" and that entries are ordered by time.
            annotationsListCmd.addNote("Annotations are ordered by time since the start of recording");
            
            // Arguments
            Argument annotationsListCmdArg0 = new Argument("type", 0, Argument.Type.STRING, "all");
            annotationsListCmdArg0.setDescription("Specifies the type of annotations. Options: [all, annotations, comments]. The default is \"all\"");
            
            annotationsListCmdArg0.addAcceptableValues(new String[] {"all", "annotations", "comments"});
            
            Arguments annotationsListCmdArgs = new Arguments();
            annotationsListCmdArgs.addArgument(annotationsListCmdArg0);    
            
            annotationsListCmd.subCmd("annotations").subCmd("list").args(annotationsListCmdArgs);
            
            annotationsListCmd.setReturns("A list of annotations if successful, else Fail if an invalid \"type\" argument or no annotations are available");
            
            commands.addCommand(annotationsListCmd);
        }
        
        {
            // This is the table form of "annotations list". It adds a timeFormat argument that
            // selects the time unit for the table.
            String annotationsTableCmdString = "$stream";
            Command annotationsTableCmd = new Command(annotationsTableCmdString);
            annotationsTableCmd.setDescription("Returns a table of all annotations");
            annotationsTableCmd.setVersion(2);
            
            // Metadata
            annotationsTableCmd.addSeeAlso("$stream annotations list");
    
            // Functionality
            annotationsTableCmd.setQPSCommand(QPSCommandHandler.stream_annotations_table());
    
            // Notes    
            annotationsTableCmd.addNote("If the annotation text is empty then \"Annotation ?\" or \"Comment ?\" is used for annotations and comments respectively");
            annotationsTableCmd.addNote("Annotations are ordered by time since the start of recording");
            
            // Arguments
            Argument annotationsTableCmdArg0 = new Argument("type", 0, Argument.Type.STRING, "all");
            annotationsTableCmdArg0.setDescription("Specifies the type of annotations. Options: [all, annotations, comments]. The default is \"all\"");
            
            annotationsTableCmdArg0.addAcceptableValues(new String[] {"all", "annotations", "comments"});
            
            // Here timeFormat selects a unit (nS, uS, mS, S or HMS) with default "S". This differs
            // from the elapsed/unix meaning of timeFormat in the stream add, import, read and
            // stats commands.
            Argument annotationsTableCmdArg1 = new Argument("timeFormat", 1, Argument.Type.STRING, "S");
            annotationsTableCmdArg1.setDescription("Specifies the time format. Options: [nS, uS, mS, S, HMS]. The default is \"S\"");
            
            annotationsTableCmdArg1.addAcceptableValues(new String[] {"nS", "uS", "mS", "S", "HMS"});
            
            Arguments annotationsTableCmdArgs = new Arguments();
            annotationsTableCmdArgs.addArgument(annotationsTableCmdArg0);      
            annotationsTableCmdArgs.addArgument(annotationsTableCmdArg1);     
            
            annotationsTableCmd.subCmd("annotations").subCmd("table").args(annotationsTableCmdArgs);
            
            annotationsTableCmd.setReturns("A table of annotations if successful, else Fail if an invalid \"type\" or time argument or no annotations are available");
            
            commands.addCommand(annotationsTableCmd);
        }
        
        {
            // This block, the stop-time block and the record-duration block share one layout: a
            // single timeFormat unit argument with default "S", and a note that -1 is returned
            // before streaming has begun.
            String streamStartTimeCmdString = "$stream";
            Command streamStartTimeCmd = new Command(streamStartTimeCmdString);
            streamStartTimeCmd.setDescription("Returns the time that streaming started");
            streamStartTimeCmd.setVersion(2);
            
            // Metadata
            streamStartTimeCmd.addSeeAlso("$stream stop time");
            streamStartTimeCmd.addSeeAlso("$stream record duration");
    
            // Functionality
            streamStartTimeCmd.setQPSCommand(QPSCommandHandler.stream_start_time());
    
            // Notes
            streamStartTimeCmd.addNote("A value of -1 is returned if streaming has not commenced");
            
            // Arguments
            Argument streamStartTimeCmdArg0 = new Argument("timeFormat", 0, Argument.Type.STRING, "S");
            streamStartTimeCmdArg0.setDescription("Specifies the time format. Options: [nS, uS, mS, S, HMS]. The default is \"S\"");
            
            streamStartTimeCmdArg0.addAcceptableValues(new String[] {"nS", "uS", "mS", "S", "HMS"});
            
            Arguments streamStartTimeCmdArgs = new Arguments();
            streamStartTimeCmdArgs.addArgument(streamStartTimeCmdArg0);
            
            // The chain "start time" shares no first word with "record", "stop" or other stream
            // chains, apart from the separate "stop time" chain.
            streamStartTimeCmd.subCmd("start").subCmd("time").args(streamStartTimeCmdArgs);
            
            streamStartTimeCmd.setReturns("Time stream started, else Fail if not connected to a device");
            
            commands.addCommand(streamStartTimeCmd);
        }
        
        {
            // This command returns the stop time in the chosen unit. With the default "S", a stop
            // 90 seconds into the stream would be reported in seconds.
            String streamStopTimeCmdString = "$stream";
            Command streamStopTimeCmd = new Command(streamStopTimeCmdString);
            streamStopTimeCmd.setDescription("Returns the time that streaming stopped");
            streamStopTimeCmd.setVersion(2);
            
            // Metadata
            streamStopTimeCmd.addSeeAlso("$stream start time");
            streamStopTimeCmd.addSeeAlso("$stream record duration");
    
            // Functionality
            streamStopTimeCmd.setQPSCommand(QPSCommandHandler.stream_stop_time());
    
            // Notes
            streamStopTimeCmd.addNote("A value of -1 is returned if streaming has not commenced");
            
            // Arguments
            Argument streamStopTimeCmdArg0 = new Argument("timeFormat", 0, Argument.Type.STRING, "S");
            streamStopTimeCmdArg0.setDescription("Specifies the time format. Options: [nS, uS, mS, S, HMS]. The default is \"S\"");
            // The unit list here matches the start-time and duration blocks exactly.
            streamStopTimeCmdArg0.addAcceptableValues(new String[] {"nS", "uS", "mS", "S", "HMS"});
            
            Arguments streamStopTimeCmdArgs = new Arguments();
            streamStopTimeCmdArgs.addArgument(streamStopTimeCmdArg0);            
            
            streamStopTimeCmd.subCmd("stop").subCmd("time").args(streamStopTimeCmdArgs);
            
            streamStopTimeCmd.setReturns("Time stream stopped, else Fail if not connected to a device");
            
            commands.addCommand(streamStopTimeCmd);
        }
        
        {
            // This command returns the recording duration in the chosen unit. The note's -1 covers
            // the case where streaming never started.
            String streamRecordDurationCmdString = "$stream";
            Command streamRecordDurationCmd = new Command(streamRecordDurationCmdString);
            streamRecordDurationCmd.setDescription("Returns the total recording time");
            streamRecordDurationCmd.setVersion(2);
            
            // Metadata
            streamRecordDurationCmd.addSeeAlso("$stream start time");
            streamRecordDurationCmd.addSeeAlso("$stream stop time");
    
            // Functionality
            streamRecordDurationCmd.setQPSCommand(QPSCommandHandler.stream_record_duration());
    
            // Notes
            streamRecordDurationCmd.addNote("A value of -1 is returned if streaming has not commenced");

            // Arguments
            Argument streamRecordDurationCmdArg0 = new Argument("timeFormat", 0, Argument.Type.STRING, "S");
            streamRecordDurationCmdArg0.setDescription("Specifies the time format. Options: [nS, uS, mS, S, HMS]. The default is \"S\"");
            streamRecordDurationCmdArg0.addAcceptableValues(new String[] {"nS", "uS", "mS", "S", "HMS"});
            
            Arguments streamRecordDurationCmdArgs = new Arguments();
            streamRecordDurationCmdArgs.addArgument(streamRecordDurationCmdArg0);
            
            // "record duration" extends the word "record" used by "$stream record", so this chain
            // and that single-word command must both stay registered under distinct word
            // sequences.
            streamRecordDurationCmd.subCmd("record").subCmd("duration").args(streamRecordDurationCmdArgs);
            
            streamRecordDurationCmd.setReturns("Recording duration, else Fail if not connected to a device");
            
            commands.addCommand(streamRecordDurationCmd);
        }
	}
	
	/**
	 * Registers the commands that list, tabulate, add, clear and remove channels under the
	 * "$stream channel" prefix. The clear, add and remove commands attach "synthetic" as a third
	 * subcommand word. Every block names the other four in its see-also entries, so adding a sixth
	 * command means updating the other lists too.
	 */
	private void buildCommandParser_version2_syn_chs()
	{
	    Commands commands = commandParser.getCommands();
	    
        {
            // The list form takes a channelType filter of all, user or synthetic, with default
            // "all".
            String streamChannelListCmdString = "$stream";
            Command streamChannelListCmd = new Command(streamChannelListCmdString);
            streamChannelListCmd.setDescription("Returns a list of created channels");
            streamChannelListCmd.setVersion(2);
            
            // Metadata
            streamChannelListCmd.addSeeAlso("$stream channel table");
            streamChannelListCmd.addSeeAlso("$stream channel clear synthetic");
            streamChannelListCmd.addSeeAlso("$stream channel add synthetic");
            streamChannelListCmd.addSeeAlso("$stream channel remove synthetic");
    
            // Functionality
            streamChannelListCmd.setQPSCommand(QPSCommandHandler.stream_channel_list());
            
            // Arguments
            Argument streamChannelListCmdArg0 = new Argument("channelType", 0, Argument.Type.STRING, "all");
            // The same channelType argument is declared again in the table form below, with
            // identical default, description and accepted values.
            streamChannelListCmdArg0.setDescription("Defines the user or synthetic channel.  Options: [all, user, synthetic]. The default is \"all\"");
            
            streamChannelListCmdArg0.addAcceptableValues(new String[] {"all", "user", "synthetic"});
            
            Arguments streamChannelListCmdArgs = new Arguments();
            streamChannelListCmdArgs.addArgument(streamChannelListCmdArg0);
            
            streamChannelListCmd.subCmd("channel").subCmd("list").args(streamChannelListCmdArgs);
            
            streamChannelListCmd.setReturns("List of channels, else Fail if no connected device");
            
            commands.addCommand(streamChannelListCmd);
        }
        
        {
            // This is the table counterpart of "channel list". Its description says it returns the
            // channel function definitions as XML, and it takes the same channelType filter.
            String streamCChannelTableCmdString = "$stream";
            Command streamCChannelTableCmd = new Command(streamCChannelTableCmdString);
            streamCChannelTableCmd.setDescription("Returns XML of function definitions");
            streamCChannelTableCmd.setVersion(2);
            
            // Metadata
            streamCChannelTableCmd.addSeeAlso("$stream channel list");
            streamCChannelTableCmd.addSeeAlso("$stream channel clear synthetic");
            streamCChannelTableCmd.addSeeAlso("$stream channel add synthetic");
            streamCChannelTableCmd.addSeeAlso("$stream channel remove synthetic");
    
            // Functionality
            streamCChannelTableCmd.setQPSCommand(QPSCommandHandler.stream_channel_table());

            // Arguments
            Argument streamCChannelTableCmdArg0 = new Argument("channelType", 0, Argument.Type.STRING, "all");
            streamCChannelTableCmdArg0.setDescription("Defines the user or synthetic channel.  Options: [all, user, synthetic]. The default is \"all\"");
            
            streamCChannelTableCmdArg0.addAcceptableValues(new String[] {"all", "user", "synthetic"});
            
            Arguments streamCChannelTableCmdArgs = new Arguments();
            streamCChannelTableCmdArgs.addArgument(streamCChannelTableCmdArg0);            
            
            streamCChannelTableCmd.subCmd("channel").subCmd("table").args(streamCChannelTableCmdArgs);
            
            streamCChannelTableCmd.setReturns("Table of channels, else Fail if no connected device");
            
            commands.addCommand(streamCChannelTableCmd);
        }
        
        {
            // This command takes no arguments. Its chain is "channel clear synthetic", and per the
            // return text it fails when no device is connected or a stream is running.
            String streamCreatedChannelsClearCmdString = "$stream";
            Command streamCreatedChannelsClearCmd = new Command(streamCreatedChannelsClearCmdString);
            streamCreatedChannelsClearCmd.setDescription("Clears all created functions");
            streamCreatedChannelsClearCmd.setVersion(2);
            
            // Metadata
            streamCreatedChannelsClearCmd.addSeeAlso("$stream channel list");
            streamCreatedChannelsClearCmd.addSeeAlso("$stream channel table");
            streamCreatedChannelsClearCmd.addSeeAlso("$stream channel add synthetic");
            streamCreatedChannelsClearCmd.addSeeAlso("$stream channel remove synthetic");
    
            // Functionality
            streamCreatedChannelsClearCmd.setQPSCommand(QPSCommandHandler.stream_channel_clear_synthetic());
            
            // Arguments
            streamCreatedChannelsClearCmd.subCmd("channel").subCmd("clear").subCmd("synthetic");
            
            streamCreatedChannelsClearCmd.setReturns("OK if successful, else Fail if no connected device or streaming in progress");
            
            commands.addCommand(streamCreatedChannelsClearCmd);
        }
        
        {
            // This command takes two required arguments. channel names the new channel and
            // function defines it, as in the example, where an rms over 100 ms of L1 voltage
            // becomes "chan(L1_RMS,V)".
            String streamCreateChannelCmdString = "$stream";
            Command streamCreateChannelCmd = new Command(streamCreateChannelCmdString);
            streamCreateChannelCmd.setDescription("Defines a new channel function");
            streamCreateChannelCmd.setVersion(2);
            
            // Metadata
            streamCreateChannelCmd.addSeeAlso("$stream channel list");
            streamCreateChannelCmd.addSeeAlso("$stream channel table");
            streamCreateChannelCmd.addSeeAlso("$stream channel clear synthetic");
            streamCreateChannelCmd.addSeeAlso("$stream channel remove synthetic");
    
            // Functionality
            streamCreateChannelCmd.setQPSCommand(QPSCommandHandler.stream_channel_add_synthetic());
                        
            // Examples
            streamCreateChannelCmd.addExample("$stream channel add synthetic channel=\"chan(L1_RMS,V)\" function=\"rms(100ms, chan(L1,V))\"");
            
            // Arguments
            Argument streamCreateChannelCmdArg0 = new Argument("channel", 0, Argument.Type.STRING, null);
            streamCreateChannelCmdArg0.setDescription("Defines the synthetic channel");
            
            Argument streamCreateChannelCmdArg1 = new Argument("function", 1, Argument.Type.STRING, null);
            streamCreateChannelCmdArg1.setDescription("Specifies the synthetic function");
            
            Arguments streamCreateChannelCmdArgs = new Arguments();
            streamCreateChannelCmdArgs.addArgument(streamCreateChannelCmdArg0);
            streamCreateChannelCmdArgs.addArgument(streamCreateChannelCmdArg1);
            
            // The extra third word "synthetic" is what separates this chain from the two-word
            // "channel add" of "$stream channel add".
            streamCreateChannelCmd.subCmd("channel").subCmd("add").subCmd("synthetic").args(streamCreateChannelCmdArgs);
            
            streamCreateChannelCmd.setReturns("OK if successful, else Fail if no connected device, streaming in progress or an invalid channel/function specified");
            
            commands.addCommand(streamCreateChannelCmd);
        }
        
        {
            // This command takes only the channel argument, naming a channel previously defined
            // with "channel add synthetic". The example removes the "chan(L1_RMS,V)" channel
            // defined in the add example.
            String streamDeleteChannelCmdString = "$stream";
            Command streamDeleteChannelCmd = new Command(streamDeleteChannelCmdString);
            streamDeleteChannelCmd.setDescription("Deletes a previously created channel function");
            streamDeleteChannelCmd.setVersion(2);
            
            // Metadata
            streamDeleteChannelCmd.addSeeAlso("$stream channel list");
            streamDeleteChannelCmd.addSeeAlso("$stream channel table");
            streamDeleteChannelCmd.addSeeAlso("$stream channel clear synthetic");
            streamDeleteChannelCmd.addSeeAlso("$stream channel add synthetic");
    
            // Functionality
            streamDeleteChannelCmd.setQPSCommand(QPSCommandHandler.stream_channel_remove_synthetic());
                        
            // Examples
            streamDeleteChannelCmd.addExample("$stream channel remove synthetic channel=\"chan(L1_RMS,V)\"");
            
            // Arguments
            Argument streamDeleteChannelCmdArg0 = new Argument("channel", 0, Argument.Type.STRING, null);
            streamDeleteChannelCmdArg0.setDescription("Specifies the synthetic channel");
            
            Arguments streamDeleteChannelCmdArgs = new Arguments();
            streamDeleteChannelCmdArgs.addArgument(streamDeleteChannelCmdArg0);            
            
            streamDeleteChannelCmd.subCmd("channel").subCmd("remove").subCmd("synthetic").args(streamDeleteChannelCmdArgs);
            
            // The failure cases match the add command, with an invalid channel in place of an
            // invalid channel or function.
            streamDeleteChannelCmd.setReturns("OK if successful, or Fail if no device connected, streaming in progress or an invalid channel specified");
            
            commands.addCommand(streamDeleteChannelCmd);
        }
	}
}
