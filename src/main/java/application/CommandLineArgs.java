package application;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.sourceforge.argparse4j.ArgumentParsers;
import net.sourceforge.argparse4j.inf.ArgumentParser;
import net.sourceforge.argparse4j.inf.ArgumentParserException;
import net.sourceforge.argparse4j.inf.Namespace;
import net.sourceforge.argparse4j.helper.HelpScreenException;

import org.apache.logging.log4j.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import archive.Archive;

/**
 * The options QPS takes on its command line, parsed once at start-up and held as a singleton:
 * -open=FILE opens a recording, -connect=DEVICE connects to a device (e.g. TCP::QTL1234-01-001),
 * -loglevel=LEVEL sets the log level, and -restart=true marks a start made by RestartQPS.
 */
public class CommandLineArgs {
	private static final Logger LOGGER = LoggerFactory.getLogger(CommandLineArgs.class);

	private static final String OPEN = "open";
	private static final String CONNECT = "connect";
	private static final String LOGLEVEL = "loglevel";
	private static final String RESTART = "restart";

	/**
	 * A single instance; each createInstance replaces it.
	 */
	private static CommandLineArgs instance = null;

	private final String[] cmdLineArgs;
	private final ArgumentParser parser;
	private boolean parsedOk = false;
	private String errMsg = "";

	private boolean containsOpen = false;
	private String openFile = null;
	private boolean validOpen = false;
	private boolean containsConnect = false;
	private String connectDeviceString = "";
	private Level logLevel = null;

	private CommandLineArgs(String[] args) {
		// Copied so later changes to the caller's array do not alter what getCmdLineArgs returns.
		this.cmdLineArgs = args.clone();

		parser = ArgumentParsers.newFor("QPS").build().description("Elsano Power Studio");
		parser.addArgument("-" + OPEN).dest(OPEN).metavar("FILE").help("open the recording whose .qps file is given");
		parser.addArgument("-" + CONNECT).dest(CONNECT).metavar("DEVICE").help("connect to the device, e.g. TCP::QTL1234-01-001");
		parser.addArgument("-" + LOGLEVEL).dest(LOGLEVEL).metavar("LEVEL").help("log level: OFF, FATAL, ERROR, WARN, INFO, DEBUG, TRACE or ALL")
				.type((argumentParser, argument, value) -> {
					Level level = Level.getLevel(value.trim().toUpperCase());
					if (level == null) {
						throw new ArgumentParserException("unknown log level '" + value + "'", argumentParser, argument);
					}
					return level;
				});
		parser.addArgument("-" + RESTART).dest(RESTART).type(Boolean.class).help("set when QPS restarts itself");

		try {
			Namespace namespace = parser.parseArgs(cmdLineArgs);
			// Set once syntax parses; an -open path that is not a file still counts as parsed,
			// with errMsg set.
			parsedOk = true;

			openFile = namespace.getString(OPEN);
			containsOpen = (openFile != null);
			if (containsOpen) {
				// False for a missing path and for a directory.
				validOpen = new File(openFile).isFile();
				if (!validOpen) {
					errMsg = "Invalid path and file specified with -open: " + openFile;
				}
			}

			String device = namespace.getString(CONNECT);
			containsConnect = (device != null);
			if (containsConnect) {
				connectDeviceString = device.trim();
			}

			logLevel = namespace.get(LOGLEVEL);
		} catch (HelpScreenException e) {
			// the help was asked for and has been printed: nothing more to say
			parsedOk = false;
			errMsg = "";
		} catch (ArgumentParserException e) {
			parsedOk = false;
			errMsg = e.getMessage();
			LOGGER.error("Invalid command-line arguments: {}", errMsg);
		}
	}

	/**
	 * Parses the command line and keeps the result as the instance that getInstance returns.
	 */
	public static synchronized CommandLineArgs createInstance(String[] args) {
		instance = new CommandLineArgs(args);
		return instance;
	}

	/**
	 * The parsed command line; an empty one when createInstance has not been called.
	 */
	public static synchronized CommandLineArgs getInstance() {
		if (instance == null) {
			// Created empty when asked for first; a later createInstance replaces it.
			instance = new CommandLineArgs(new String[0]);
		}
		return instance;
	}

	public boolean isParsedOk() {
		return parsedOk;
	}

	public String getErrMsg() {
		return errMsg;
	}

	public void printHelp() {
		parser.printHelp();
	}

	/**
	 * The arguments to hand on when QPS restarts itself. RestartQPS sets -open, -connect and
	 * -restart for the new start, so these are left out: a copy appended after them would override them.
	 */
	public String[] getCmdLineArgs() {
		List<String> args = new ArrayList<>();
		for (int i = 0; i < cmdLineArgs.length; i++) {
			String arg = cmdLineArgs[i];
			// "-open=a.qps" is one argument, "-open a.qps" two, e.g.
			// ["-open","a.qps","-loglevel=DEBUG"] gives ["-loglevel=DEBUG"].
			if (arg.startsWith("-" + OPEN) || arg.startsWith("-" + CONNECT) || arg.startsWith("-" + RESTART)) {
				if (!arg.contains("=")) {
					i++; // the value follows as the next argument
				}
			} else {
				args.add(arg);
			}
		}
		return args.toArray(new String[0]);
	}

	public boolean contains_open() {
		return containsOpen;
	}

	public void setContainsOpen(boolean containsOpen) {
		this.containsOpen = containsOpen;
	}

	/**
	 * True when the file given with -open exists.
	 */
	public boolean isValidOpen() {
		return validOpen;
	}

	/**
	 * Opens the recording given with -open, as File > Open does for a chosen file.
	 * @return true if the recording was opened
	 */
	public boolean openArchive() {
		String openedRecording = Archive.selectArchive(openFile, true);
		return openedRecording != null;
	}

	public boolean contains_connect() {
		return containsConnect;
	}

	public void setContainsConnect(boolean containsConnect) {
		this.containsConnect = containsConnect;
	}

	/**
	 * True when the device given with -connect has the form INTERFACE::NAME.
	 */
	public boolean isValidConnect() {
		// Checked on each call against the trimmed -connect value.
		return Globals.STREAM_CONTROL_PROPERTIES.isValidDeviceString(connectDeviceString);
	}

	public String getConnectDeviceString() {
		return connectDeviceString;
	}

	public void setConnectDeviceString(String connectDeviceString) {
		this.connectDeviceString = connectDeviceString;
	}

	public boolean contains_loglevel() {
		return logLevel != null;
	}

	public Level getLogLevel() {
		return logLevel;
	}
}
