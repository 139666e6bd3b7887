/*
 * Converts QFG text files into BreakerSupport objects and writes each one as an XML file next to
 * its source. fromQFGFile reads and trims the lines, drops blank and # lines, and walks the rest
 * as a state machine. An @-prefixed marker line picks the section and creates the container that
 * section fills. Every other line goes through processContentLine to that section's handler, which
 * matches key=value patterns and adds to fields shared across the parse. checkForMissingValues
 * then logs any gaps, and convertFile, reached from doConversion or convertDirectory, counts each
 * file and passes a successful result to writeResult.
 */
package breaker.util;

import breaker.model.support.BounceDutyLimits;
import breaker.model.support.BounceLengthLimits;
import breaker.model.support.BouncePeriodLimits;
import breaker.model.support.BreakerSupport;
import breaker.model.support.DeviceInfo;
import breaker.model.support.Features;
import breaker.model.support.GlitchCycleLimits;
import breaker.model.support.GlitchEngine;
import breaker.model.support.GlitchLengthLimits;
import breaker.model.support.GlitchMultiplier;
import breaker.model.support.GlitchMultipliers;
import breaker.model.support.GlitchPRBS;
import breaker.model.support.Measurement;
import breaker.model.support.Measurements;
import breaker.model.support.NumberLimitRange;
import breaker.model.support.Signal;
import breaker.model.support.SignalGroup;
import breaker.model.support.SignalGroupNames;
import breaker.model.support.SignalGroups;
import breaker.model.support.SignalType;
import breaker.model.support.Signals;
import breaker.model.support.Source;
import breaker.model.support.SourceBounce;
import breaker.model.support.SourceDelayLimits;
import breaker.model.support.SourceType;
import breaker.model.support.Sources;
import breaker.model.support.TimeLimitRange;
import breaker.model.support.TriggeringChannel;
import breaker.model.support.TriggeringChannels;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One instance holds its parse state in fields, so the handlers exchange data through
 * breakerSupport, the section containers and currentSource rather than through parameters.
 * Concurrent calls on one instance would therefore share that state. The three counters add up
 * over every file that instance converts, and doConversion reports them once at the end.
 */
public class QFGToXMLConverter {
    /**
     * Object being built for the current file. fromQFGFile replaces it at the start of each call
     * and returns it, and every handler and checkForMissingValues works on it.
     */
    private BreakerSupport breakerSupport;
    private Signals signals;
    private SignalGroups signalGroups;
    private Sources sources;
    private Source currentSource;
    private Features features;
    private Measurements measurements;
    
    /**
     * Counts every file with a .qfg name that was attempted, including ones that were abandoned or
     * threw.
     */
    private int fileCount;
    /**
     * Counts files whose parse returned an object. It is incremented before writeResult runs, so a
     * file whose write then throws is still counted here.
     */
    private int processedFiles;
    /**
     * Counts returned objects for which checkForMissingValues reported true, which happens only
     * for glitch engine gaps.
     */
    private int filesMissingValues;
    /**
     * When true, skipped non-QFG files and lines that carry nothing to map are logged as well.
     */
    private final boolean debug;
    private final Consumer<String> logConsumer;
    private final Consumer<Throwable> exceptionLogConsumer;
    
    /**
     * Private: instances are made only by main and fromSourceQFGFile. The counters start at zero,
     * and the parse fields are filled in by fromQFGFile.
     */
    private QFGToXMLConverter(boolean debug, Consumer<String> logConsumer, Consumer<Throwable> exceptionLogConsumer) {
        breakerSupport = null;
        signals = null;
        signalGroups = null;
        currentSource = null;
        
        fileCount = 0;
        processedFiles = 0;
        filesMissingValues = 0;
        this.debug = debug;
        this.logConsumer = logConsumer;
        this.exceptionLogConsumer = exceptionLogConsumer;
    }
    
    /**
     * Chooses a directory scan or a single-file conversion, then logs one summary line. If four
     * files were attempted and one was abandoned or threw, the line reads "processed 3 / 4". A
     * single file whose name does not end in .qfg is skipped, which gives "0 / 0".
     */
    private void doConversion(File startingFile, boolean subdirectories, boolean prettyPrint) {
        if (startingFile.isDirectory()) {
            convertDirectory(startingFile, subdirectories, prettyPrint);
        } else {
            convertFile(startingFile, prettyPrint);
        }
        
        logConsumer.accept("Conversion completed: processed " + processedFiles + " / " + fileCount + " QFG files with " + filesMissingValues + " files missing required values");
    }
    
    /**
     * Recurses into child directories only when subdirectories is true. Otherwise child
     * directories are handed to convertFile, which skips them by their name.
     */
    private void convertDirectory(File sourceDirectory, boolean subdirectories, boolean prettyPrint) {
        if (!sourceDirectory.isDirectory()) {
            logConsumer.accept("Could not convert " + sourceDirectory.getAbsolutePath() + " because it is not a directory");
        } else {
            logConsumer.accept("Scanning directory " + sourceDirectory);
            
            // listFiles returns null when the directory cannot be listed, and in that case nothing
            // is scanned.
            File[] children = sourceDirectory.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (child.isDirectory() && subdirectories) {
                        convertDirectory(child, subdirectories, prettyPrint);
                    } else {
                        convertFile(child, prettyPrint);
                    }
                }
            }
        }
    }
    
    /**
     * The extension test ignores case, so both A.QFG and a.qfg are converted. Any Throwable from
     * parsing or writing is logged and the scan moves on to the next file. Such throwables include
     * the wrapped IOException, a NumberFormatException from an oversized number, or an unknown
     * source type.
     */
    private void convertFile(File child, boolean prettyPrint) {
        if (child.getName().toLowerCase().endsWith(".qfg")) {
            try {
                ++fileCount;
                logConsumer.accept("Reading file " + child.getAbsolutePath());
                
                // A null result means a header DeviceClass abandoned the file. Nothing is written
                // for it and processedFiles is not incremented.
                BreakerSupport breakerSupport = fromQFGFile(child);
                if (breakerSupport != null) {
                    ++processedFiles;
                    writeResult(child, breakerSupport, prettyPrint);
                }
            } catch (Throwable e) {
                logConsumer.accept("Failed to convert " + child.getAbsolutePath() + " to a breaker support object");
                exceptionLogConsumer.accept(e);
            }
        } else if (debug) {
            logConsumer.accept("Skipping " + child.getAbsolutePath() + " because it is not a qfg file");
        }
    }
    
    /**
     * Parses one QFG file into a fresh BreakerSupport. It returns null when the header names a
     * DeviceClass other than TorridonModule. Read errors are rethrown unchecked, and parse errors
     * from the handlers propagate to the caller.
     */
    public BreakerSupport fromQFGFile(File sourceFile) {
        breakerSupport = new BreakerSupport();
        
        try {
            // Read the file all lines and strip out empty lines and comments
            List<String> lines = Files.readAllLines(sourceFile.toPath());
            int lineCount = lines.size();
            // Lines are trimmed before filtering, so an indented "  # note" is dropped too. For
            // example, ten lines of which two are blank and one is a comment leave seven, and in
            // debug mode the code logs "Stripped 3 empty or comment lines".
            lines = lines.stream().map(String::trim)
                    .filter(s -> !s.isEmpty() && !s.startsWith("#"))
                    .toList();
            int difference = lineCount - lines.size();
            if (debug && difference > 0) {
                logConsumer.accept(String.format("Stripped %1$d empty or comment lines%n", difference));
            }
            
            // Keep track of what kind of content has been found
            
            ProcessingState currentState = ProcessingState.STARTING;
            
            // Process QFG file lines
            for (String line : lines) {
                // Guards are tried top to bottom and the first match wins. Each test is a
                // case-insensitive prefix check, so "@signals" or "@MEASUREMENTS" also select a
                // section, and any text after the marker is ignored. "@SIGNALS" does not catch
                // "@SIGNAL_GROUPS" and "@SOURCES" does not catch "@SOURCE_START", because the
                // character after the shared stem differs. Marker lines never reach a handler.
                switch (line) {
                    case String s when s.toUpperCase().startsWith("@CONFIG") :
                        currentState = ProcessingState.IN_CONFIG;
                        break;
                    case String s when s.toUpperCase().startsWith("@HEADER") :
                        currentState = ProcessingState.IN_HEADER;
                        break;
                    case String s when s.toUpperCase().startsWith("@GENERAL") :
                        // Each @GENERAL replaces the feature set, so flags from an earlier general
                        // section in the same file are dropped.
                        features = new Features();
                        breakerSupport.setFeatures(features);
                        currentState = ProcessingState.IN_GENERAL;
                        break;
                    case String s when s.toUpperCase().startsWith("@SIGNALS") :
                        // A repeated @SIGNALS marker starts a new empty list, and signals read
                        // before it are no longer part of the result.
                        signals = new Signals();
                        signals.setSignals(new ArrayList<>());
                        breakerSupport.setSignals(signals);
                        currentState = ProcessingState.IN_SIGNALS;
                        break;
                    case String s when s.toUpperCase().startsWith("@SIGNAL_GROUPS") :
                        // As with signals, a repeated marker replaces the group list and drops the
                        // groups read so far.
                        signalGroups = new SignalGroups();
                        signalGroups.setSignalGroupList(new ArrayList<>());
                        breakerSupport.setSignalGroups(signalGroups);
                        currentState = ProcessingState.IN_SIGNAL_GROUPS;
                        break;
                    case String s when s.toUpperCase().startsWith("@SOURCES") :
                        // Replacing the source list here also drops sources from an earlier
                        // @SOURCES section in the same file.
                        sources = new Sources();
                        sources.setSourceList(new ArrayList<>());
                        breakerSupport.setSources(sources);
                        currentState = ProcessingState.IN_SOURCES;
                        break;
                    case String s when s.toUpperCase().startsWith("@SOURCE_START") :
                        // The new source joins the list at once, so it is kept even if its block
                        // is never closed with @SOURCE_END.
                        currentSource = new Source();
                        sources.getSourceList().add(currentSource);
                        currentState = ProcessingState.IN_SOURCE;
                        break;
                    case String s when s.toUpperCase().startsWith("@SOURCE_END") :
                        // Leaving the block returns to IN_SOURCES, where lines are only logged in
                        // debug mode until the next @SOURCE_START.
                        currentSource = null;
                        currentState = ProcessingState.IN_SOURCES;
                        break;
                    case String s when s.toUpperCase().startsWith("@SOURCE_BOUNCE") :
                        // Bounce support is set to level 1 only when supportsBounce() reports
                        // none, so an existing level is kept. The state then stays
                        // IN_SOURCE_BOUNCE until the next marker, so ordinary source keys after
                        // the bounce lines go to processSourceBounceLine and are logged as
                        // ignored.
                        if (!features.supportsBounce())
                            features.setSupportsBounce(1);
                        currentState = ProcessingState.IN_SOURCE_BOUNCE;
                        break;
                    case String s when s.toUpperCase().startsWith("@GLITCH") :
                        // As with bounce, glitch support is raised to level 1 only when none is
                        // reported.
                        if (!features.supportsGlitch()) 
                            features.setSupportsGlitch(1);
                        // Each @GLITCH marker starts a fresh engine, which processGlitchLine
                        // fills. Limits and multipliers from an earlier glitch section are
                        // dropped.
                        GlitchEngine glitchEngine = new GlitchEngine();
                        breakerSupport.setGlitchEngine(glitchEngine);
                        currentState = ProcessingState.IN_GLITCH;
                        break;
                    case String s when s.toUpperCase().startsWith("@MEASURE") :
                        measurements = new Measurements();
                        measurements.setMeasurementList(new ArrayList<>());
                        breakerSupport.setMeasurements(measurements);
                        currentState = ProcessingState.IN_MEASURE;
                        break;
                    default:
                        // Process a line according to current state
                        boolean abandonFile = processContentLine(line, currentState);
                        
                        if (abandonFile) {
                            currentState = ProcessingState.ABANDON_FILE;
                        }
                }
                
                // If we need to abandon the file, stop processing it
                if (currentState == ProcessingState.ABANDON_FILE) {
                    logConsumer.accept("Abandoning processing of file " + sourceFile.getAbsolutePath());
                    return null;
                }
            }
        } catch (IOException e) {
            // Wrapping the IOException lets it escape unchecked; convertFile and fromSourceQFGFile
            // catch it as a Throwable.
            throw new RuntimeException(e);
        }
        
        // This runs only once all lines are read, because the check may also add cycle limits to
        // the glitch engine.
        boolean warnings = checkForMissingValues();
        if (warnings) {
            logConsumer.accept("Generation of support object completed with missing values");
            ++filesMissingValues;
        }
        
        return breakerSupport;
    }
    
    /**
     * Logs each gap it finds in the built object. Only the glitch engine checks set the returned
     * flag. Missing names, types, numbers or limits in signals, groups, sources and measurements
     * are logged but leave it false. It also fills in glitch cycle limits from the length limits
     * when only the length limits exist.
     */
    private boolean checkForMissingValues() {
        boolean warnings = false;
        
        // Check the signals list
        Signals generatedSignals = breakerSupport.getSignals();
        // A null container, a null list and an empty list all produce the same single "Empty"
        // message.
        if (generatedSignals != null && generatedSignals.getSignals() != null && !generatedSignals.getSignals().isEmpty()) {
            for (Signal signal : generatedSignals.getSignals()) {
                if (signal.getName() == null) {
                    logConsumer.accept("Signal without a name");
                }
                
                if (signal.getType() == null) {
                    logConsumer.accept("Signal " + signal.getName() + " without a type");
                }
            }
        } else {
            logConsumer.accept("Empty signals list");
        }
        
        // Check the signal groups
        SignalGroups generatedGroups = breakerSupport.getSignalGroups();
        if (generatedGroups != null && generatedGroups.getSignalGroupList() != null && !generatedGroups.getSignalGroupList().isEmpty()) {
            for (SignalGroup signalGroup : generatedGroups.getSignalGroupList()) {
                if (signalGroup.getName() == null) {
                    logConsumer.accept("Signal group without a name");
                }
                
                // A group counts as empty whether the name holder, its list, or the list contents
                // are missing.
                if (signalGroup.getSignalNames() == null || signalGroup.getSignalNames().getSignalNames() == null || signalGroup.getSignalNames().getSignalNames().isEmpty()) {
                    logConsumer.accept("Signal group " + signalGroup.getName() + " with empty signal set");
                }
            }
        } else {
            logConsumer.accept("Empty signal groups list");
        }
        
        // This call needs a feature set, which exists only if a @GENERAL marker was seen.
        boolean supportsBounce = breakerSupport.getFeatures().supportsBounce();
        
        // Check the  sources
        Sources generatedSources = breakerSupport.getSources();
        if (generatedSources != null && generatedSources.getSourceList() != null && !generatedSources.getSourceList().isEmpty()) {
            for (Source source : generatedSources.getSourceList()) {
                if (source.getName() == null) {
                    logConsumer.accept("Source is missing a name");
                }
                if (source.getType() == null) {
                    logConsumer.accept("Source " + source.getName() + " is missing type");
                }
                if (source.getNumber() == null) {
                    logConsumer.accept("Source " + source.getName() + " is missing number");
                }
                if (source.getSourceDelayLimits() == null || source.getSourceDelayLimits().getRanges() == null || source.getSourceDelayLimits().getRanges().isEmpty()) {
                    logConsumer.accept("Source " + source.getName() + " is missing delay limits");
                }
                // Bounce limits are checked only when bounce is supported and this source actually
                // has a SourceBounce. A source with SourceBounce_Present=false is therefore not
                // reported.
                if (supportsBounce && source.getSourceBounce() != null) {
                    SourceBounce sourceBounce = source.getSourceBounce();
                    if (sourceBounce.getBounceLengthLimits() == null || sourceBounce.getBounceLengthLimits().getRanges() == null || sourceBounce.getBounceLengthLimits().getRanges().isEmpty()) {
                        logConsumer.accept("Source " + source.getName() + " bounce is missing length limits");
                    }
                    if (sourceBounce.getBouncePeriodLimits() == null || sourceBounce.getBouncePeriodLimits().getRanges() == null || sourceBounce.getBouncePeriodLimits().getRanges().isEmpty()) {
                        logConsumer.accept("Source " + source.getName() + " bounce is missing period limits");
                    }
                    if (sourceBounce.getBounceDutyLimits() == null || sourceBounce.getBounceDutyLimits().getRanges() == null || sourceBounce.getBounceDutyLimits().getRanges().isEmpty()) {
                        logConsumer.accept("Source " + source.getName() + " bounce is missing duty limits");
                    }
                }
            }
        } else {
            logConsumer.accept("Empty sources list");
        }
        
        // These checks run only when glitch support is reported and a @GLITCH marker created an
        // engine. Each check assumes that an existing limits, multipliers or PRBS holder has a
        // non-null list, which the glitch handler provides when it creates one.
        if (breakerSupport.getFeatures().supportsGlitch() && breakerSupport.getGlitchEngine() != null) {
            // Check the glitch engine
            GlitchEngine glitchEngine = breakerSupport.getGlitchEngine();
            
            boolean hasLengthLimits = glitchEngine.getGlitchLengthLimits() != null && !glitchEngine.getGlitchLengthLimits().getRanges().isEmpty();
            if (!hasLengthLimits) {
                logConsumer.accept("GlitchEngine is missing length limits");
                warnings = true;
            }
            
            boolean hasMultipliers = glitchEngine.getGlitchMultipliers() != null && !glitchEngine.getGlitchMultipliers().getMultiplierList().isEmpty();
            if (!hasMultipliers) {
                logConsumer.accept("GlitchEngine is missing multipliers");
                warnings = true;
            }
            
            boolean hasCycleLimits = glitchEngine.getGlitchCycleLimits() != null && !glitchEngine.getGlitchCycleLimits().getRanges().isEmpty();
            // If there are no cycle limits but there are length limits, the length ranges are
            // reused as cycle ranges, and the flag is still set. For example, a lone
            // "GlitchLength_Limits=ns,10,1000,10" leaves both limits holding the range ns 10 to
            // 1000, step 10.
            if (!hasCycleLimits) {
                warnings = true;
                if (hasLengthLimits) {
                    logConsumer.accept("GlitchEngine is missing cycle limits, copying length limits");
                    GlitchCycleLimits cycleLimits = new GlitchCycleLimits();
                    cycleLimits.setRanges(glitchEngine.getGlitchLengthLimits().getRanges());
                    glitchEngine.setGlitchCycleLimits(cycleLimits);
                } else {
                    logConsumer.accept("GlitchEngine is missing cycle limits");
                }
            }

            boolean hasPRBS = glitchEngine.getGlitchPrbs() != null && !glitchEngine.getGlitchPrbs().getSettingList().isEmpty();
            if (!hasPRBS) {
                warnings = true;
                logConsumer.accept("GlitchEngine is missing PRBS values");
            }
        }
        
        // Validate measurements
        if (breakerSupport.getMeasurements() != null && breakerSupport.getMeasurements().getMeasurementList() != null) {
            for (Measurement measurement : breakerSupport.getMeasurements().getMeasurementList()) {
                String name = measurement.getName();
                if (measurement.getType() == null) {
                    logConsumer.accept("Measurement " + name + " is missing type value");
                }
            }
        }
        
        return warnings;
    } // checkForMissingValues
    
    // Process parse state based on content of the file line
    private boolean processContentLine(String line, ProcessingState currentState) {
        boolean abandonFile = false;
        
        switch (currentState) {
            case STARTING:
                abandonFile = false;
                if (debug) {
                    logConsumer.accept("Ignoring line because no @ line has been processed: " + line);
                }
                break;
            case IN_CONFIG:
                abandonFile = false;
                if (debug) {
                    logConsumer.accept("Ignoring line because @CONFIG lines don't contain mappable values: " + line);
                }
                break;
            case IN_HEADER:
                abandonFile = processHeaderLine(line);
                break;
            case IN_GENERAL:
                abandonFile = processGeneralLine(line);
                break;
            case IN_SIGNALS:
                abandonFile = processSignalsLine(line);
                break;
            case IN_SIGNAL_GROUPS:
                abandonFile = processSignalGroupsLine(line);
                break;
            case IN_SOURCES:
                abandonFile = false;
                if (debug) {
                    logConsumer.accept("Ignoring line because @SOURCES lines don't contain mappable values: " + line);
                }
                break;
            case IN_SOURCE:
                abandonFile = processSourceLine(line);
                break;
            case IN_SOURCE_BOUNCE:
                abandonFile = processSourceBounceLine(line);
                break;
            case IN_GLITCH:
                abandonFile = processGlitchLine(line);
                break;
            case IN_MEASURE:
                abandonFile = processMeasureLine(line);
                break;
            default:
                abandonFile = false;
                if (debug) {
                    logConsumer.accept("Ignoring line because of problem with state: " + line);
                }
                break;
        }
        return abandonFile;
    }
    
    /**
     * The header patterns are used with matches(), so the key must start the trimmed line and the
     * value runs to its end; key case is ignored. A DeviceNumbersExclude line does not match
     * DEVICE_NUMBERS_PATTERN, because only optional spaces and '=' may follow the key.
     */
    private static final Pattern DEVICE_CLASS_PATTERN = Pattern.compile("DeviceClass\\h*=\\h*(?<value>.+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern DEVICE_NUMBERS_PATTERN = Pattern.compile("DeviceNumbers\\h*=\\h*(?<value>.+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern DEVICE_NUMBERS_EXCLUDE_PATTERN = Pattern.compile("DeviceNumbersExclude\\h*=\\h*(?<value>.+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern MIN_FIRMWARE_REQUIRED_PATTERN = Pattern.compile("MinFirmwareRequired\\h*=\\h*(?<value>.+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern MIN_FPGA_REQUIRED_PATTERN = Pattern.compile("MinFpgaRequired\\h*=\\h*(?<value>.+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern DEVICE_DESCRIPTION_PATTERN = Pattern.compile("DeviceDescription\\h*=\\h*(?<value>.+)", Pattern.CASE_INSENSITIVE);
    
    // Process parse state for a header line
    private boolean processHeaderLine(String line) {
        boolean abandonFile = false;
        boolean processed = false;
        
        Matcher matcher = DEVICE_CLASS_PATTERN.matcher(line);
        if (matcher.matches()) {
            String value = matcher.group("value").trim();
            breakerSupport.setDeviceClass(value);
            processed = true;
            
            // The comparison ignores case: "DeviceClass = torridonmodule" lets parsing continue,
            // while "DeviceClass=Other" abandons the file.
            abandonFile = !value.equalsIgnoreCase("TorridonModule");
            if (abandonFile) {
                logConsumer.accept("DeviceClass " + value + " does not indicate a breaker module");
            }
        }
        
        matcher = DEVICE_NUMBERS_PATTERN.matcher(line);
        if (matcher.matches()) {
            String value = matcher.group("value");
            // DeviceInfo is created by the first device line that needs it, so later header lines
            // fill the same object. Unlike DeviceClass, these values are stored without trimming.
            if (breakerSupport.getDeviceInfo() == null) {
                breakerSupport.setDeviceInfo(new DeviceInfo());
            }
            breakerSupport.getDeviceInfo().setDeviceNumbers(value);
            processed = true;
        }
        
        matcher = DEVICE_NUMBERS_EXCLUDE_PATTERN.matcher(line);
        if (matcher.matches()) {
            String value = matcher.group("value");
            if (breakerSupport.getDeviceInfo() == null) {
                breakerSupport.setDeviceInfo(new DeviceInfo());
            }
            breakerSupport.getDeviceInfo().setDeviceNumbersExclude(value);
            processed = true;
        }
        
        matcher = MIN_FIRMWARE_REQUIRED_PATTERN.matcher(line);
        if (matcher.matches()) {
            String value = matcher.group("value");
            if (breakerSupport.getDeviceInfo() == null) {
                breakerSupport.setDeviceInfo(new DeviceInfo());
            }
            breakerSupport.getDeviceInfo().setMinFirmwareRequired(value);
            processed = true;
        }
        
        matcher = MIN_FPGA_REQUIRED_PATTERN.matcher(line);
        if (matcher.matches()) {
            String value = matcher.group("value");
            if (breakerSupport.getDeviceInfo() == null) {
                breakerSupport.setDeviceInfo(new DeviceInfo());
            }
            breakerSupport.getDeviceInfo().setMinFpgaRequired(value);
            processed = true;
        }
        
        matcher = DEVICE_DESCRIPTION_PATTERN.matcher(line);
        if (matcher.matches()) {
            String value = matcher.group("value");
            if (breakerSupport.getDeviceInfo() == null) {
                breakerSupport.setDeviceInfo(new DeviceInfo());
            }
            breakerSupport.getDeviceInfo().setDeviceDescription(value);
            processed = true;
        }
        
        if (!processed) {
            logConsumer.accept("Ignoring header line because it did not contain mappable values: " + line);
        }
        
        return abandonFile;
    } // processHeaderLine
    
    /**
     * Most general patterns accept only true or false, in any case. HostPowerTriggering and
     * LaneWidth accept any text. SIGNAL_DRIVE_PRESENT_PATTERN and SIGNAL_MONITOR_PRESENT_PATTERN
     * are also used on signal lines.
     */
    private static final Pattern GLITCH_STATE_READ_PRESENT_PATTERN = Pattern.compile("GlitchStateRead_Present\\h*=\\h*(?<value>(true)|(false))", Pattern.CASE_INSENSITIVE);
    private static final Pattern SOURCE_USER_BOUNCE_PRESENT_PATTERN = Pattern.compile("SourceUserBounce_Present\\h*=\\h*(?<value>(true)|(false))", Pattern.CASE_INSENSITIVE);
    private static final Pattern HIGH_RES_TIMING_PRESENT_PATTERN = Pattern.compile("HighResTiming_Present\\h*=\\h*(?<value>(true)|(false))", Pattern.CASE_INSENSITIVE);
    private static final Pattern BOUNCE_V2_PRESENT_PATTERN = Pattern.compile("BounceV2_Present\\h*=\\h*(?<value>(true)|(false))", Pattern.CASE_INSENSITIVE);
    private static final Pattern SIGNAL_DRIVE_PRESENT_PATTERN = Pattern.compile("SignalDrive_Present\\h*=\\h*(?<value>(true)|(false))", Pattern.CASE_INSENSITIVE);
    private static final Pattern SIGNAL_MONITOR_PRESENT_PATTERN = Pattern.compile("SignalMonitor_Present\\h*=\\h*(?<value>(true)|(false))", Pattern.CASE_INSENSITIVE);
    private static final Pattern TRIGGERING_PRESENT_PATTERN = Pattern.compile("Triggering_Present\\h*=\\h*(?<value>(true)|(false))", Pattern.CASE_INSENSITIVE);
    private static final Pattern HOST_POWER_TRIGGERING_PRESENT_PATTERN = Pattern.compile("HostPowerTriggering_Present\\h*=\\h*(?<value>.+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern HOT_PLUG_READ_PRESENT_PATTERN = Pattern.compile("HotPlugRead_Present\\h*=\\h*(?<value>(true)|(false))", Pattern.CASE_INSENSITIVE);
    private static final Pattern POWER_INJECTION_PRESENT_PATTERN = Pattern.compile("PowerInjection_Present\\h*=\\h*(?<value>(true)|(false))", Pattern.CASE_INSENSITIVE);
    private static final Pattern LANE_WIDTH_PRESENT_PATTERN = Pattern.compile("LaneWidth_Present\\h*=\\h*(?<value>.+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern OUT_OF_ORDER_SIGNALS_IN_LANES_PRESENT_PATTERN = Pattern.compile("OutOfOrderSignalsInLanes_Present\\h*=\\h*(?<value>(true)|(false))", Pattern.CASE_INSENSITIVE);
    
    // Process parse state for a general line
    private boolean processGeneralLine(String line) {
        boolean processed = false;
        
        Matcher matcher = GLITCH_STATE_READ_PRESENT_PATTERN.matcher(line);
        if (matcher.matches()) {
            boolean supported = Boolean.parseBoolean(matcher.group("value"));
            if (supported && !features.supportsGlitch()) {
                features.setSupportsGlitch(1);
            }
            processed = true;
        }
        
        matcher = POWER_INJECTION_PRESENT_PATTERN.matcher(line);
        if (matcher.matches()) {
            boolean supported = Boolean.parseBoolean(matcher.group("value"));
            if (supported && !features.supportsPowerInjectionSync()) {
                features.setSupportsPowerInjectionSync(1);
            }
            processed = true;
        }

        // HotPlugRead and OutOfOrderSignalsInLanes are recognised but not mapped. Marking them
        // processed keeps them out of the ignore message that is logged outside debug mode.
        matcher = HOT_PLUG_READ_PRESENT_PATTERN.matcher(line);
        if (matcher.matches()) {
            if (debug) {
                logConsumer.accept("Ignoring general line because it did not contain mappable values: " + line);
            }
            processed = true;
        }
        
        matcher = LANE_WIDTH_PRESENT_PATTERN.matcher(line);
        if (matcher.matches()) {
            try {
                // "LaneWidth_Present=4" enables lane width with a maximum of 4.
                // "LaneWidth_Present=true" fails to parse and is logged, and features are left
                // unchanged even though the line still counts as processed.
                int value = Integer.parseInt(matcher.group("value"));
                features.setSupportsLaneWidth(1);
                features.setMaxLaneWidth(value);
            } catch (NumberFormatException nfe) {
                logConsumer.accept("Ignoring LaneWidth_Present because it cannot be parsed as an integer: " + line);
            }
            processed = true;
        }
        
        matcher = OUT_OF_ORDER_SIGNALS_IN_LANES_PRESENT_PATTERN.matcher(line);
        if (matcher.matches()) {
            if (debug) {
                logConsumer.accept("Ignoring general line because it did not contain mappable values: " + line);
            }
            processed = true;
        }
        
        matcher = SOURCE_USER_BOUNCE_PRESENT_PATTERN.matcher(line);
        if (matcher.matches()) {
            boolean supported = Boolean.parseBoolean(matcher.group("value"));
            // Level 1 is set only while supportsBounce() reports none, so it does not replace a
            // level set earlier.
            if (supported && !features.supportsBounce()) {
                features.setSupportsBounce(1);
            }
            processed = true;
        }
        
        matcher = HIGH_RES_TIMING_PRESENT_PATTERN.matcher(line);
        if (matcher.matches()) {
            boolean supported = Boolean.parseBoolean(matcher.group("value"));
            // HighResTiming and BounceV2 both set level 2 whatever level was set before, including
            // level 1 from SourceUserBounce or a @SOURCE_BOUNCE marker.
            if (supported && !Objects.equals(features.getSupportsBounce(), 2)) {
                features.setSupportsBounce(2);
            }
            processed = true;
        }
        
        matcher = BOUNCE_V2_PRESENT_PATTERN.matcher(line);
        if (matcher.matches()) {
            boolean supported = Boolean.parseBoolean(matcher.group("value"));
            if (supported && !Objects.equals(features.getSupportsBounce(), 2)) {
                features.setSupportsBounce(2);
            }
            processed = true;
        }
        
        matcher = SIGNAL_DRIVE_PRESENT_PATTERN.matcher(line);
        if (matcher.matches()) {
            boolean supported = Boolean.parseBoolean(matcher.group("value"));
            if (supported && !features.supportsDrive()) {
                features.setSupportsDrive(1);
            }
            processed = true;
        }
        
        matcher = SIGNAL_MONITOR_PRESENT_PATTERN.matcher(line);
        if (matcher.matches()) {
            boolean supported = Boolean.parseBoolean(matcher.group("value"));
            if (supported && !features.supportsMonitor()) {
                features.setSupportsMonitor(1);
            }
            processed = true;
        }
        
        matcher = TRIGGERING_PRESENT_PATTERN.matcher(line);
        if (matcher.matches()) {
            boolean supported = Boolean.parseBoolean(matcher.group("value"));
            if (supported && !features.supportsTriggering()) {
                features.setSupportsTriggering(1);
            }
            processed = true;
        }
        
        matcher = HOST_POWER_TRIGGERING_PRESENT_PATTERN.matcher(line);
        if (matcher.matches()) {
            // "HostPowerTriggering_Present=A,B" adds channels named "A" and "B". Spaces after
            // commas stay in the names, and repeated lines append to the same list.
            String[] values = matcher.group("value").split(",");
            if (breakerSupport.getTriggeringChannels() == null) {
                TriggeringChannels triggeringChannels = new TriggeringChannels();
                triggeringChannels.setTriggeringChannels(new ArrayList<>());
                breakerSupport.setTriggeringChannels(triggeringChannels);
            }
            for (String value : values) {
                TriggeringChannel triggeringChannel = new TriggeringChannel();
                triggeringChannel.setName(value);
                breakerSupport.getTriggeringChannels().getTriggeringChannels().add(triggeringChannel);
            }
            processed = true;
        }
        
        if (!processed) {
            logConsumer.accept("Ignoring general line because it did not contain mappable values: " + line);
        }
        
        return false;
    } // processGeneralLine
    
    /**
     * The name stops at whitespace or a comma, so several keys can share one signal line.
     */
    private static final Pattern SIGNAL_NAME_PATTERN = Pattern.compile("Name\\h*=\\h*(?<name>[^\\s,]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern GLITCH_ENABLE_PATTERN = Pattern.compile("GlitchEnable_Present\\h*=\\h*(?<value>(true)|(false))", Pattern.CASE_INSENSITIVE);
    private static final Pattern DEFAULT_SOURCE_PATTERN = Pattern.compile("DefaultSource\\h*=\\h*(?<value>\\d+)", Pattern.CASE_INSENSITIVE);
    
    // Process parse state for a signal line
    private boolean processSignalsLine(String line) {
        boolean processed = false;
        
        Signal signal = new Signal();
        // All signals mapped from QFG file will be switched
        signal.setType(SignalType.SWITCHED);
        
        Matcher matcher = SIGNAL_NAME_PATTERN.matcher(line);
        if (matcher.find()) {
            String name = matcher.group("name");
            signal.setName(name);
            processed = true;
        }
        
        matcher = GLITCH_ENABLE_PATTERN.matcher(line);
        if (matcher.find()) {
            String value = matcher.group("value");
            // The present flags are stored as the matched text, keeping its case, so "TRUE" is
            // stored as "TRUE".
            signal.setGlitchPresent(value);
            processed = true;
        }
        
        matcher = DEFAULT_SOURCE_PATTERN.matcher(line);
        if (matcher.find()) {
            // A number too large for an int throws NumberFormatException, which ends the
            // conversion of the whole file.
            int value = Integer.parseInt(matcher.group("value"));
            signal.setDefaultSource(value);
            processed = true;
        }
        
        matcher = SIGNAL_DRIVE_PRESENT_PATTERN.matcher(line);
        if (matcher.find()) {
            String value = matcher.group("value");
            signal.setDrivePresent(value);
            processed = true;
        }
        
        matcher = SIGNAL_MONITOR_PRESENT_PATTERN.matcher(line);
        if (matcher.find()) {
            String value = matcher.group("value");
            signal.setMonitorPresent(value);
            processed = true;
        }
        
        if (processed) {
            signals.getSignals().add(signal);
        } else {
            logConsumer.accept("Ignoring signal line because it did not contain mappable values: " + line);
        }
        
        return false;
    } // processSignalsLine
    
    /**
     * The line must be exactly Name=<name>, Signals="...". The inner character class is the union
     * of non-space non-comma characters, horizontal whitespace, '*' and ',', so the quoted list
     * may contain spaces.
     */
    private static final Pattern SIGNAL_GROUP_PATTERN = Pattern
            .compile("Name\\h*=\\h*(?<name>[^\\s,]+)\\h*,\\h*Signals\\h*=\\h*\"(?<signals>[[^\\s,]\\h*,]+)\"", Pattern.CASE_INSENSITIVE);

    // Process parse state for a signal group line
    private boolean processSignalGroupsLine(String line) {
        Matcher matcher = SIGNAL_GROUP_PATTERN.matcher(line);
        if (matcher.matches()) {
            String name = matcher.group("name");
            String[] signals = matcher.group("signals").split(",");
            
            SignalGroup signalGroup = new SignalGroup();
            signalGroup.setName(name);
            SignalGroupNames signalGroupNames = new SignalGroupNames();
            signalGroupNames.setSignalNames(Arrays.asList(signals));
            signalGroup.setSignalNames(signalGroupNames);
            
            signalGroups.getSignalGroupList().add(signalGroup);
        } else {
            logConsumer.accept("Ignoring signal group line because it did not contain mappable values: " + line);
        }
        
        return false;
    } // processSignalGroupsLine
    
    /**
     * These patterns are used with matches(), so each source line holds one key. Number must be
     * all digits, Type a single token without spaces or commas, and Name keeps the rest of the
     * line.
     */
    private static final Pattern NUMBER_LINE_PATTERN = Pattern.compile("Number\\h*=\\h*(?<number>\\d+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern TYPE_LINE_PATTERN = Pattern.compile("Type\\h*=\\h*(?<type>[^\\s,]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern SOURCE_NAME_LINE_PATTERN = Pattern.compile("Name\\h*=\\h*(?<name>.+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern SOURCE_DELAY_LIMITS_PATTERN = Pattern.compile("SourceDelay_Limits\\h*=\\h*(?<unit>[^\\s,]+)\\h*,\\h*(?<startTime>\\d+)\\h*,\\h*(?<endTime>\\d+)\\h*,\\h*(?<stepSize>\\d+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern DEFAULT_DELAY_PATTERN = Pattern.compile("DefaultDelay\\h*=\\h*(?<delay>.+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern SOURCE_ENABLE_PRESENT_PATTERN = Pattern.compile("SourceEnable_Present\\h*=\\h*(?<value>(true)|(false))", Pattern.CASE_INSENSITIVE);
    
    // Process parse state for a source line
    private boolean processSourceLine(String line) {
        boolean processed = false;
        
        Matcher matcher = NUMBER_LINE_PATTERN.matcher(line);
        if (matcher.matches()) {
            currentSource.setNumber(Integer.parseInt(matcher.group("number")));
            processed = true;
        }
        
        matcher = TYPE_LINE_PATTERN.matcher(line);
        if (matcher.matches()) {
            // valueOf needs the exact constant name. A type that is unknown or written in another
            // case throws IllegalArgumentException and ends the file's conversion.
            currentSource.setType(SourceType.valueOf(matcher.group("type")));
            processed = true;
        }
        
        matcher = SOURCE_NAME_LINE_PATTERN.matcher(line);
        if (matcher.matches()) {
            currentSource.setName(matcher.group("name"));
            processed = true;
        }
        
        matcher = SOURCE_DELAY_LIMITS_PATTERN.matcher(line);
        if (matcher.matches()) {
            // "SourceDelay_Limits = ns, 0, 1000, 10" adds a range in unit ns from 0 to 1000 in
            // steps of 10. Each further line adds another range to the same list.
            String unit = matcher.group("unit");
            long startTime = Long.parseLong(matcher.group("startTime"));
            long endTime = Long.parseLong(matcher.group("endTime"));
            int stepSize = Integer.parseInt(matcher.group("stepSize"));
            
            if (currentSource.getSourceDelayLimits() == null) {
                SourceDelayLimits sourceDelayLimits = new SourceDelayLimits();
                sourceDelayLimits.setRanges(new ArrayList<>());
                currentSource.setSourceDelayLimits(sourceDelayLimits);
            }
            
            TimeLimitRange timeLimitRange = new TimeLimitRange();
            timeLimitRange.setUnit(unit);
            timeLimitRange.setStartTimeAsUnit(startTime);
            timeLimitRange.setEndTimeTimeAsUnit(endTime);
            timeLimitRange.setStepSize(stepSize);
            currentSource.getSourceDelayLimits().getRanges().add(timeLimitRange);
            
            processed = true;
        }
        
        matcher = DEFAULT_DELAY_PATTERN.matcher(line);
        if (matcher.matches()) {
            String delay = matcher.group("delay");
            // The default delay is kept as raw text and is not parsed.
            currentSource.setDefaultDelay(delay);
            processed = true;
        }
        
        matcher = SOURCE_ENABLE_PRESENT_PATTERN.matcher(line);
        if (matcher.matches()) {
            currentSource.setSourceEnable(matcher.group("value"));
            processed = true;
        }
        
        if (!processed) {
            logConsumer.accept("Ignoring source line because it did not contain mappable values: " + line);
        }
        return false;
    } // processSourceLine
    
    /**
     * Unlike the period and duty patterns, BOUNCE_LENGTH_LIMITS_PATTERN allows no spaces around
     * its commas. "BounceLength_Limits=us,1,100,1" matches, while "us, 1, 100, 1" is logged as
     * ignored.
     */
    private static final Pattern BOUNCE_LENGTH_LIMITS_PATTERN = Pattern.compile("BounceLength_Limits\\h*=\\h*(?<unit>[^\\s,]+),(?<startTime>\\d+),(?<endTime>\\d+),(?<stepSize>\\d+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern BOUNCE_PERIOD_LIMITS_PATTERN = Pattern.compile("BouncePeriod_Limits\\h*=\\h*(?<unit>[^\\s,]+)\\h*,\\h*(?<startTime>\\d+)\\h*,\\h*(?<endTime>\\d+)\\h*,\\h*(?<stepSize>\\d+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern BOUNCE_DUTY_LIMITS_PATTERN = Pattern.compile("BounceDuty_Limits\\h*=\\h*(?<unit>[^\\s,]+)\\h*,\\h*(?<startTime>\\d+)\\h*,\\h*(?<endTime>\\d+)\\h*,\\h*(?<stepSize>\\d+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern SOURCE_BOUNCE_PRESENT_PATTERN = Pattern.compile("SourceBounce_Present\\h*=\\h*(?<value>(true)|(false))", Pattern.CASE_INSENSITIVE);
    
    // Process parse state for a source bounce line
    private boolean processSourceBounceLine(String line) {
        boolean processed = false;
        
        Matcher matcher = SOURCE_BOUNCE_PRESENT_PATTERN.matcher(line);
        if (matcher.matches()) {
            boolean value = Boolean.parseBoolean(matcher.group("value"));
            if (value) {
                currentSource.setSourceBounce(new SourceBounce());
            }
            processed = true;
        }
        
        matcher = BOUNCE_LENGTH_LIMITS_PATTERN.matcher(line);
        if (matcher.matches()) {
            String unit = matcher.group("unit");
            long startTime = Long.parseLong(matcher.group("startTime"));
            long endTime = Long.parseLong(matcher.group("endTime"));
            int stepSize = Integer.parseInt(matcher.group("stepSize"));
            
            if (currentSource.getSourceBounce().getBounceLengthLimits() == null) {
                BounceLengthLimits bounceLengthLimits = new BounceLengthLimits();
                bounceLengthLimits.setRanges(new ArrayList<>());
                currentSource.getSourceBounce().setBounceLengthLimits(bounceLengthLimits);
            }
            
            TimeLimitRange timeLimitRange = new TimeLimitRange();
            timeLimitRange.setUnit(unit);
            timeLimitRange.setStartTimeAsUnit(startTime);
            timeLimitRange.setEndTimeTimeAsUnit(endTime);
            timeLimitRange.setStepSize(stepSize);
            currentSource.getSourceBounce().getBounceLengthLimits().getRanges().add(timeLimitRange);
            
            processed = true;
        }
        
        matcher = BOUNCE_PERIOD_LIMITS_PATTERN.matcher(line);
        if (matcher.matches()) {
            String unit = matcher.group("unit");
            long startTime = Long.parseLong(matcher.group("startTime"));
            long endTime = Long.parseLong(matcher.group("endTime"));
            int stepSize = Integer.parseInt(matcher.group("stepSize"));
            
            if (currentSource.getSourceBounce().getBouncePeriodLimits() == null) {
                BouncePeriodLimits bouncePeriodLimits = new BouncePeriodLimits();
                bouncePeriodLimits.setRanges(new ArrayList<>());
                currentSource.getSourceBounce().setBouncePeriodLimits(bouncePeriodLimits);
            }
            
            TimeLimitRange timeLimitRange = new TimeLimitRange();
            timeLimitRange.setUnit(unit);
            timeLimitRange.setStartTimeAsUnit(startTime);
            timeLimitRange.setEndTimeTimeAsUnit(endTime);
            timeLimitRange.setStepSize(stepSize);
            currentSource.getSourceBounce().getBouncePeriodLimits().getRanges().add(timeLimitRange);
            
            processed = true;
        }
        
        matcher = BOUNCE_DUTY_LIMITS_PATTERN.matcher(line);
        if (matcher.matches()) {
            String unit = matcher.group("unit");
            // Duty limits accept digits only but are stored as doubles. For example,
            // "BounceDuty_Limits=%,10,90,5" gives 10.0 to 90.0 in steps of 5.0.
            double startTime = Double.parseDouble(matcher.group("startTime"));
            double endTime = Double.parseDouble(matcher.group("endTime"));
            double stepSize = Double.parseDouble(matcher.group("stepSize"));
            
            if (currentSource.getSourceBounce().getBounceDutyLimits() == null) {
                BounceDutyLimits bounceDutyLimits = new BounceDutyLimits();
                bounceDutyLimits.setRanges(new ArrayList<>());
                currentSource.getSourceBounce().setBounceDutyLimits(bounceDutyLimits);
            }
            
            NumberLimitRange limitRange = new NumberLimitRange();
            limitRange.setUnit(unit);
            limitRange.setStart(startTime);
            limitRange.setEnd(endTime);
            limitRange.setStepSize(stepSize);
            currentSource.getSourceBounce().getBounceDutyLimits().getRanges().add(limitRange);
            
            processed = true;
        }
        
        if (!processed) {
            logConsumer.accept("Ignoring source bounce line because it did not contain mappable values: " + line);
        }
        return false;
    } // processSourceBounceLine
    
    // Process parse state for a glitch line
    private static final Pattern GLITCH_SIGNALS_PRESENT_PATTERN = Pattern.compile("GlitchSignals_present\\h*=\\h*(?<value>(true)|(false))", Pattern.CASE_INSENSITIVE);
    /**
     * All glitch patterns are used with matches() and ignore case, so the "_present" spelling also
     * matches "_Present".
     */
    private static final Pattern GLITCH_SIGNALS_VERSION_PATTERN = Pattern.compile("GlitchSignals_Version\\h*=\\h*(?<version>\\d+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern GLITCH_LENGTH_LIMITS_PATTERN = Pattern.compile("GlitchLength_Limits\\h*=\\h*(?<unit>[^\\s,]+)\\h*,\\h*(?<startTime>\\d+)\\h*,\\h*(?<endTime>\\d+)\\h*,\\h*(?<stepSize>\\d+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern GLITCH_MULTIPLIER_SETTINGS_PATTERN = Pattern.compile("GlitchMultiplier_Settings\\h*=\\h*(?<value>.+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern GLITCH_PRBS_SETTINGS_PATTERN = Pattern.compile("GlitchPrbs_Settings\\h*=\\h*(?<value>.+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern GLITCH_CYCLE_LIMITS_PATTERN = Pattern.compile("GlitchCycle_Limits\\h*=\\h*(?<unit>[^\\s,]+)\\h*,\\h*(?<startTime>\\d+)\\h*,\\h*(?<endTime>\\d+)\\h*,\\h*(?<stepSize>\\d+)", Pattern.CASE_INSENSITIVE);
    
    private boolean processGlitchLine(String line) {
        boolean processed = false;
        
        Matcher matcher = GLITCH_LENGTH_LIMITS_PATTERN.matcher(line);
        if (matcher.matches()) {
            String unit = matcher.group("unit");
            long startTime = Long.parseLong(matcher.group("startTime"));
            long endTime = Long.parseLong(matcher.group("endTime"));
            int stepSize = Integer.parseInt(matcher.group("stepSize"));
            
            if (breakerSupport.getGlitchEngine().getGlitchLengthLimits() == null) {
                GlitchLengthLimits glitchLengthLimits = new GlitchLengthLimits();
                glitchLengthLimits.setRanges(new ArrayList<>());
                breakerSupport.getGlitchEngine().setGlitchLengthLimits(glitchLengthLimits);
            }
            
            TimeLimitRange timeLimitRange = new TimeLimitRange();
            timeLimitRange.setUnit(unit);
            timeLimitRange.setStartTimeAsUnit(startTime);
            timeLimitRange.setEndTimeTimeAsUnit(endTime);
            timeLimitRange.setStepSize(stepSize);
            breakerSupport.getGlitchEngine().getGlitchLengthLimits().getRanges().add(timeLimitRange);
            
            processed = true;
        }
        
        matcher = GLITCH_CYCLE_LIMITS_PATTERN.matcher(line);
        if (matcher.matches()) {
            String unit = matcher.group("unit");
            long startTime = Long.parseLong(matcher.group("startTime"));
            long endTime = Long.parseLong(matcher.group("endTime"));
            int stepSize = Integer.parseInt(matcher.group("stepSize"));
            
            if (breakerSupport.getGlitchEngine().getGlitchCycleLimits() == null) {
                GlitchCycleLimits glitchCycleLimits = new GlitchCycleLimits();
                glitchCycleLimits.setRanges(new ArrayList<>());
                breakerSupport.getGlitchEngine().setGlitchCycleLimits(glitchCycleLimits);
            }
            
            TimeLimitRange timeLimitRange = new TimeLimitRange();
            timeLimitRange.setUnit(unit);
            timeLimitRange.setStartTimeAsUnit(startTime);
            timeLimitRange.setEndTimeTimeAsUnit(endTime);
            timeLimitRange.setStepSize(stepSize);
            breakerSupport.getGlitchEngine().getGlitchCycleLimits().getRanges().add(timeLimitRange);
            
            processed = true;
        }
        
        matcher = GLITCH_SIGNALS_VERSION_PATTERN.matcher(line);
        if (matcher.matches()) {
            int version = Integer.parseInt(matcher.group("version"));
            // "GlitchSignals_Version=2" sets the glitch level to exactly 2, even if a higher level
            // was set. GlitchSignals_present=true only raises an unset level to 1.
            if (breakerSupport.getFeatures().getSupportsGlitch() != version) {
                breakerSupport.getFeatures().setSupportsGlitch(version);
            }
            processed = true;
        }
        
        matcher = GLITCH_SIGNALS_PRESENT_PATTERN.matcher(line);
        if (matcher.matches()) {
            boolean value = Boolean.parseBoolean(matcher.group("value"));
            if (value && !breakerSupport.getFeatures().supportsGlitch()) {
                breakerSupport.getFeatures().setSupportsGlitch(1);
            }
            processed = true;
        }
        
        matcher = GLITCH_MULTIPLIER_SETTINGS_PATTERN.matcher(line);
        if (matcher.matches()) {
            // "GlitchMultiplier_Settings=1,2,4" adds three multipliers whose command values are
            // the raw strings, with no number parsing.
            String[] values = matcher.group("value").split(",");
            if (breakerSupport.getGlitchEngine().getGlitchMultipliers() == null) {
                GlitchMultipliers glitchMultipliers = new GlitchMultipliers();
                glitchMultipliers.setMultiplierList(new ArrayList<>());
                breakerSupport.getGlitchEngine().setGlitchMultipliers(glitchMultipliers);
            }
            for (String value : values) {
                GlitchMultiplier glitchMultiplier = new GlitchMultiplier();
                glitchMultiplier.setCommandParameterValue(value);
                breakerSupport.getGlitchEngine().getGlitchMultipliers().getMultiplierList().add(glitchMultiplier);
            }
            processed = true;
        }
        
        matcher = GLITCH_PRBS_SETTINGS_PATTERN.matcher(line);
        if (matcher.matches()) {
            // List.of returns an unmodifiable list, and it rejects null elements, which a split
            // never produces.
            List<String> values = List.of(matcher.group("value").split(","));
            
            if (breakerSupport.getGlitchEngine().getGlitchPrbs() == null) {
                GlitchPRBS glitchPrbs = new GlitchPRBS();
                breakerSupport.getGlitchEngine().setGlitchPrbs(glitchPrbs);
            }
            
            breakerSupport.getGlitchEngine().getGlitchPrbs().setSettingList(values);
            processed = true;
        }
        
        if (!processed) {
            logConsumer.accept("Ignoring glitch line because it did not contain mappable values: " + line);
        }
        
        return false;
    } // processGlitchLine
    
    /**
     * The measure patterns are used with find(), and each value stops at whitespace or a comma, so
     * all four keys can share one line.
     */
    private static final Pattern MEASURE_NAME_PATTERN = Pattern.compile("Name\\h*=\\h*(?<name>[^\\s,]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern MEASURE_TYPE_PATTERN = Pattern.compile("Type\\h*=\\h*(?<type>[^\\s,]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern MEASURE_UNIT_PATTERN = Pattern.compile("Unit\\h*=\\h*(?<unit>[^\\s,]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern MEASURE_NOMINAL_VALUE_PATTERN = Pattern.compile("NominalValue\\h*=\\h*(?<NominalValue>[+-]?\\d+)", Pattern.CASE_INSENSITIVE);
    
    private boolean processMeasureLine(String line) {
        String name = null;
        String type = null;
        String unit = null;
        Long nominalValue = null;
        boolean processed = false;
        
        Matcher matcher = MEASURE_NAME_PATTERN.matcher(line);
        if (matcher.find()) {
            name = matcher.group("name");
        }
        
        matcher = MEASURE_TYPE_PATTERN.matcher(line);
        if (matcher.find()) {
            type = matcher.group("type");
        }
        
        matcher = MEASURE_UNIT_PATTERN.matcher(line);
        if (matcher.find()) {
            unit = matcher.group("unit");
        }
        
        matcher = MEASURE_NOMINAL_VALUE_PATTERN.matcher(line);
        if (matcher.find()) {
            nominalValue = Long.parseLong(matcher.group("NominalValue"));
        }
        
        if (name != null && type != null) {
            Measurement measurement = new Measurement();
            measurement.setName(name);
            measurement.setType(type);
            measurement.setUnit(unit);
            measurement.setNominalValue(nominalValue);
            
            measurements.getMeasurementList().add(measurement);
            processed = true;
        }
        
        if (!processed) {
            logConsumer.accept("Ignoring measure line because it did not contain mappable values: " + line);
        }
        
        return false;
    } // processMeasureLine
    
    /**
     * The output goes next to the source, with every ".qfg" in the name, in any case, replaced by
     * ".xml", so "board.QFG" becomes "board.xml". If the name has no ".qfg", the two files are
     * equal and nothing is written. An existing output file is overwritten after a log line.
     */
    public void writeResult(File sourceQFGFile, BreakerSupport support, boolean prettyPrint) {
        File outputFile = new File(sourceQFGFile.getParentFile(), sourceQFGFile.getName().replaceAll("(?i)\\.qfg", ".xml"));
        if (!outputFile.equals(sourceQFGFile)) {
            if (outputFile.exists()) {
                logConsumer.accept("Output file " + outputFile.getAbsolutePath() + " already exists - overwriting");
            }
            
            logConsumer.accept("Writing " + outputFile.getAbsolutePath());
            BreakerSupport.outputToFile(support, outputFile, prettyPrint);
        } else {
            logConsumer.accept("Failed to write result file " + outputFile + " because it has the same name as the source");
        }
    }
    
    /**
     * The arguments are a path, then optional subdirectory and debug flags. Boolean.parseBoolean
     * treats anything other than "true", in any case, as false. Output is always pretty printed,
     * log lines go to standard output, and exceptions are printed as stack traces.
     */
    public static void main(String[] args) {
        File file = new File(args[0]);
        boolean subdirectories = false;
        if (args.length > 1) {
            subdirectories = Boolean.parseBoolean(args[1]);
        }
        
        boolean debug = false;
        if (args.length > 2) {
            debug = Boolean.parseBoolean(args[2]);
        }
        
        QFGToXMLConverter converter = new QFGToXMLConverter(debug, System.out::println, Throwable::printStackTrace);
        converter.doConversion(file, subdirectories, true);
    }
    
    /**
     * Parses one file with a new converter that has debug off and writes nothing. Any Throwable,
     * read errors included, goes to exceptionLogConsumer and yields null. An abandoned file yields
     * null as well.
     */
    public static BreakerSupport fromSourceQFGFile(File sourceFile,
            Consumer<String> logConsumer,
            Consumer<Throwable> exceptionLogConsumer) {
        QFGToXMLConverter converter = new QFGToXMLConverter(false, logConsumer, exceptionLogConsumer);
        try {
            return converter.fromQFGFile(sourceFile);
        } catch (Throwable t) {
            exceptionLogConsumer.accept(t);
            return null;
        }
    }
    
    /**
     * States of the line walk. Each marker selects one of these states, and ABANDON_FILE is set
     * only when processHeaderLine rejects the device class.
     */
    private enum ProcessingState {
        STARTING,
        IN_CONFIG,
        IN_HEADER,
        IN_GENERAL,
        IN_SIGNALS,
        IN_SIGNAL_GROUPS,
        IN_SOURCES,
        IN_SOURCE,
        IN_SOURCE_BOUNCE,
        IN_GLITCH,
        IN_MEASURE,
        ABANDON_FILE;
    }
} // QFGToXMLConverter
