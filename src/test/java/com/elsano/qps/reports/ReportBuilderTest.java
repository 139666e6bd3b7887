/*
 * Builds a report into a temporary directory from fixed dates and two anonymous sections, added in
 * reverse type order. The test then checks the files written and parses the HTML with Jsoup to
 * check each template hook, the table of contents and the section headings.
 */
package com.elsano.qps.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A report built from the template gets the recording's properties in the template's hooks, a
 * table of contents linking to each section in type order, the sections themselves and the
 * description; it is written as HTML and rendered to PDF.
 */
class ReportBuilderTest {

    @TempDir
    Path dir;

    /**
     * Gives fixed HTML and never uses the consumers, so the content step cannot fail.
     */
    private static ReportSection section(ReportSectionType type, String title, String html) {
        return new ReportSection() {
            public ReportSectionType getType() { return type; }
            public String getTitle() { return title; }
            public Optional<String> getContent(Consumer<String> errorConsumer, Consumer<String> statusConsumer) {
                return Optional.of(html);
            }
        };
    }

    @Test
    void reportIsBuiltFromTheTemplate() throws IOException {
        File reportDir = dir.resolve("report").toFile();
        // types[0] and the last type are the first and last sections in type order.
        ReportSectionType[] types = ReportSectionType.values();
        // Date(0) is the epoch, which gives the HTML name 19700101_000000 and the generated time
        // 01 Jan 1970. The description carries angle brackets and a newline.
        ReportBuilder builder = new ReportBuilder(reportDir, false, new Date(0), "Bench <run>\nsecond line")
                .setOriginalTracePath(new File("/recordings/Bench Test.qps"))
                .setCaptureDateTime(new Date(86_400_000L))
                .setCaptureQPSProgramVersion("1.0.0")
                .setTraceDuration(Duration.ofSeconds(3725))
                .setTraceFileFormatVersion("2.0")
                .addSection(section(types[types.length - 1], "Last (type)", "<p>second</p>"))
                .addSection(section(types[0], "First (type)", "<p class=\"avoid-break\">first</p>"));
        List<String> errors = new ArrayList<>();

        // Errors go to the list, which becomes the failure message.
        assertTrue(builder.build(errors::add, status -> { }), errors.toString());

        File[] html = reportDir.listFiles((d, name) -> name.endsWith(".html"));
        File[] pdf = reportDir.listFiles((d, name) -> name.endsWith(".pdf"));
        assertEquals(1, html.length);
        assertEquals("19700101_000000", html[0].getName().replace(".html", ""));
        assertEquals(1, pdf.length);
        assertTrue(pdf[0].length() > 0);
        assertTrue(new File(reportDir, "elsano_logo.png").isFile());

        Document doc = Jsoup.parse(Files.readString(html[0].toPath(), StandardCharsets.UTF_8));
        assertEquals("Bench Test", doc.title());
        assertEquals("Bench Test", doc.selectFirst(".descriptive-name").text());
        assertEquals("01 Jan 1970 00:00:00 UTC", doc.selectFirst(".generated-time").text());
        assertEquals("02 Jan 1970 00:00:00 UTC", doc.selectFirst(".capture-date").text());
        assertEquals("1.0.0", doc.selectFirst(".capture-version").text());
        assertEquals("2.0", doc.selectFirst(".trace-file-format").text());
        assertTrue(doc.selectFirst(".trace-duration").text().contains("02:05"));
        // Jsoup's text() collapses whitespace, so the newline reads as a space. "<run>" shows as
        // text, so it was written as text and not as a tag.
        assertEquals("Bench <run> second line", doc.select(".report-metadata tr").last().selectFirst("td").text());
        // "First (type)" becomes the anchor First_type, with the space turned into an underscore
        // and the parentheses dropped.
        assertEquals(List.of("#First_type", "#Last_type"), doc.select(".toc-table a").eachAttr("href"));
        assertEquals(List.of("First (type)", "Last (type)"), doc.select(".outer-container h2").eachText());
        // Exactly one element carries that id.
        assertEquals(1, doc.select("#First_type").size());
        // Only one item is marked as the last content item.
        assertEquals(1, doc.select(".content-item-last").size());
    }
}
