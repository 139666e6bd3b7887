/*
 * Reads a log file whose lines are JSON objects and returns, pretty-printed, only the lines whose
 * instant timestamp falls after local midnight. Each line is parsed on its own. Lines that fail to
 * parse or lack the timestamp are left out rather than stopping the read.
 */
package properties;

import com.google.common.io.Files;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogFileReader {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogFileReader.class);
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Fixed in the system time zone when the reader is built, so a reader kept past midnight still
     * uses the earlier day's start.
     */
    private final Instant startOfToday = ZonedDateTime.of(LocalDate.now(), LocalTime.MIDNIGHT, ZoneId.systemDefault()).toInstant();

    public List<String> logRecordsToday(File logFile) {
        try {
            List<String> lines = Files.readLines(logFile, StandardCharsets.UTF_8);
            return lines.stream()
                    .map(this::toPrettyPrintIfDateMatch)
                    .filter(Objects::nonNull)
                    .toList();
        } catch (IOException e) {
            LOGGER.error("Could not read log file", e);
            // An unreadable file gives an empty list, which callers cannot tell apart from a file
            // with no records today.
            return Collections.emptyList();
        }
    }

    private String toPrettyPrintIfDateMatch(String line) {
        try {
            JsonElement json = JsonParser.parseString(line);
            JsonObject object = json.getAsJsonObject();
            if (!object.has("instant")) {
                return null;
            }
            JsonObject instantObject = object.getAsJsonObject("instant");
            long epochSecond = instantObject.get("epochSecond").getAsLong();
            long nanoOfSecond = instantObject.get("nanoOfSecond").getAsLong();
            Instant timeStamp = Instant.ofEpochSecond(epochSecond, nanoOfSecond);
            // isAfter is strict, so a record stamped exactly at midnight, with epochSecond equal
            // to startOfToday and nanoOfSecond 0, is dropped.
            if (!timeStamp.isAfter(startOfToday)) {
                return null;
            }
            return gson.toJson(json);
        } catch (Throwable e) {
            LOGGER.error("Log file contained lines that are not parseable JSON", e);
            return null;
        }
    }
}
