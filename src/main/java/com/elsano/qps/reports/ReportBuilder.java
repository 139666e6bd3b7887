/*
 * Builds a report as an HTML file and a PDF file from an HTML template bundled as a resource.
 * Callers set trace, chart and version metadata through chained setters, add sections, then call
 * build. build checks the output directory, sorts sections by type, parses the template with
 * Jsoup, copies the logo, and fills template elements marked by CSS class with basic properties, a
 * table of contents and the section bodies. It then writes the same XML-syntax markup as .html and
 * renders it to .pdf, reporting progress and errors through the two consumers.
 */
package com.elsano.qps.reports;

import appBase.AppVersion;

import application.ChartWindowController;
import application.Globals;

import timeline.DurationStringFormat;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.text.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xhtmlrenderer.pdf.ITextRenderer;

import utils.FileUtils;

public class ReportBuilder {

	private final static Logger LOGGER = LoggerFactory.getLogger(ReportBuilder.class);

	/**
	 * Sections are kept in the order added until build sorts them. List.sort is stable, so
	 * sections of the same type keep their insertion order.
	 */
	private final List<ReportSection> sections = new ArrayList<>();
	/**
	 * Lazily filled cache of section to anchor id, shared by the table of contents and the section
	 * bodies so that each href matches the id written for its section.
	 */
	private final Map<ReportSection, String> anchors = new HashMap<>();

	protected final File reportDirectory;
	private final boolean openPdf;
	private final Date reportGenerationTime;
	private final SimpleDateFormat filenameDateFormat;
	private final SimpleDateFormat dateAndTimeFormat;

	// These are all fields used as data sources to be written to the report
	private String generatingQPSProgramVersion = null;
	private String generatingQPSProgramVersionShort = null;
	private String captureQPSProgramVersion = null;
	private File originalTracePath;
	private Date captureDateTime;

	protected Duration traceStartTime;
	protected Duration traceDuration;
	protected Duration traceEndTime;

	protected Duration chartStartTime;
	protected Duration chartDuration;
	protected Duration chartEndTime;

	private String traceFileFormatVersion;
	private String description = null;

	/**
	 * Create a new report builder. The remaining fields are set afterwards through
	 * the setter methods.
	 */
	public ReportBuilder(File reportDirectory, boolean openPdf, String description) {
		// Uses the current time as the generation time. That time names the output files and is
		// printed in the report.
		this(reportDirectory, openPdf, new Date(), description);
	}

	public ReportBuilder(File reportDirectory, boolean openPdf, Date reportGenerationTime, String description) {
		this.reportDirectory = reportDirectory;
		this.openPdf = openPdf;
		this.reportGenerationTime = reportGenerationTime;
		// Both formats use UTC, so file names and printed times do not depend on the machine's
		// zone. The filename pattern gives 8 date digits, an underscore and 6 time digits.
		this.filenameDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
		this.filenameDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		this.dateAndTimeFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
		this.dateAndTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		this.description = description;
	}

	public ReportBuilder setGeneratingQPSProgramVersion(String generatingQPSProgramVersion) {
		this.generatingQPSProgramVersion = generatingQPSProgramVersion;
		return this;
	}

	/**
	 * Set the short form of the version of the QPS program that is generating this
	 * report
	 */
	public ReportBuilder setGeneratingQPSProgramVersionShort(String generatingQPSProgramVersionShort) {
		this.generatingQPSProgramVersionShort = generatingQPSProgramVersionShort;
		return this;
	}

	public ReportBuilder setCaptureQPSProgramVersion(String captureQPSProgramVersion) {
		this.captureQPSProgramVersion = captureQPSProgramVersion;
		return this;
	}

	public ReportBuilder setOriginalTracePath(File originalTracePath) {
		this.originalTracePath = originalTracePath;
		return this;
	}

	public ReportBuilder setCaptureDateTime(Date captureDateTime) {
		this.captureDateTime = captureDateTime;
		return this;
	}

	public ReportBuilder setTraceStartTime(Duration traceStartTime) {
		this.traceStartTime = traceStartTime;
		return this;
	}

	/**
	 * Set the duration of the entire trace.
	 */
	public ReportBuilder setTraceDuration(Duration traceDuration) {
		this.traceDuration = traceDuration;
		return this;
	}

	public ReportBuilder setTraceEndTime(Duration traceEndTime) {
		this.traceEndTime = traceEndTime;
		return this;
	}

	public ReportBuilder setChartStartTime(Duration chartStartTime) {
		this.chartStartTime = chartStartTime;
		return this;
	}

	public ReportBuilder setChartDuration(Duration chartDuration) {
		this.chartDuration = chartDuration;
		return this;
	}

	public ReportBuilder setChartEndTime(Duration chartEndTime) {
		this.chartEndTime = chartEndTime;
		return this;
	}

	public ReportBuilder setTraceFileFormatVersion(String traceFileFormatVersion) {
		this.traceFileFormatVersion = traceFileFormatVersion;
		return this;
	}

	public ReportBuilder addSection(ReportSection section) {
		this.sections.add(section);
		return this;
	}

	public ReportBuilder setDescription(String description) {
		this.description = description;
		return this;
	}

	/**
	 * Returns true only when both files are written. It returns false when the directory can't be
	 * created, when a section returns no content, or on any Throwable. A null originalTracePath
	 * therefore ends up as the generic failure message.
	 */
	public boolean build(Consumer<String> errorConsumer, Consumer<String> statusConsumer) {
		LOGGER.info("Building report");
		statusConsumer.accept("Building report...");

		boolean reportDirValid = validateOutputDirectory(errorConsumer);
		if (!reportDirValid) {
			return false;
		}

		// One base name is shared by the .html and .pdf files. Building twice with the same
		// generation time writes to the same names.
		String filename = filenameDateFormat.format(reportGenerationTime);

		// Sort the sections by type, maintaining order as much as possible
		sections.sort(Comparator.comparingInt(section -> section.getType().ordinal()));

		// A missing resource yields a null stream, so readAllBytes throws and the catch below
		// reports it.
		try (InputStream templateStream = ReportBuilder.class.getResourceAsStream("/com/elsano/qps/reports/report-template.html"))
		{
			String rawTemplateHtml = new String(templateStream.readAllBytes(), StandardCharsets.UTF_8);

			Document doc = Jsoup.parse(rawTemplateHtml);
			// The logo must be in the report directory before xhtmlToPdf runs, because the
			// renderer resolves relative images against that directory.
			copyLogos(reportDirectory);
			substituteBasicProperties(doc, reportGenerationTime);
			// The TOC is built before the sections, so anchors are assigned in sorted section
			// order. Among sections with the same cleaned title, the earliest one keeps the plain
			// id.
			substituteToc(doc);
			boolean sectionSuccess = substituteSections(doc, errorConsumer, statusConsumer);
			if (!sectionSuccess) {
				return false;
			}

			// Using XML syntax allows for pdf generation using XHTML renderer
			doc.outputSettings().syntax(Document.OutputSettings.Syntax.xml);
			String outputRaw = doc.html();
			// Replace all newlines with windows newlines
			outputRaw = outputRaw.replaceAll("\\R", "\r\n");

			// Write the html version of the report
			File outputHtmlFile = new File(reportDirectory, filename + ".html");
			LOGGER.info("Generating html report in directory " + reportDirectory.getAbsolutePath());
			Files.writeString(outputHtmlFile.toPath(), outputRaw, StandardCharsets.UTF_8);

			// Write the pdf version of the report
			statusConsumer.accept("Generating PDF...");
			Thread.sleep(1000L);
			// The PDF is rendered from the same string written to the HTML file, not re-read from
			// disk.
			File pdfFile = xhtmlToPdf(outputRaw, reportDirectory, filename);
			// When opening is requested, the default application is tried first. If the desktop or
			// its OPEN action is unsupported, the containing folder is shown instead.
			if (openPdf) {
				if (Desktop.isDesktopSupported()) {
					Desktop desktop = Desktop.getDesktop();
					if (desktop.isSupported(Desktop.Action.OPEN)) {
						desktop.open(pdfFile);
					} else {
						FileUtils.openSystemFileExplorer(pdfFile.getParentFile());
					}
				} else {
					FileUtils.openSystemFileExplorer(pdfFile.getParentFile());
				}
			}

			statusConsumer.accept("Report generation complete");
			return true;
		} catch (Throwable t) {
			LOGGER.error("Report generation failed", t);
			errorConsumer.accept("Report generation failed");
			return false;
		}

	}

	/**
	 * mkdirs also creates missing parent directories. Any existing path is accepted without
	 * further checks.
	 */
	private boolean validateOutputDirectory(Consumer<String> errorConsumer) {
		if (reportDirectory.exists()) {
			return true;
		}
		boolean created = reportDirectory.mkdirs();
		if (!created) {
			errorConsumer.accept("Failed to create report output directory: " + reportDirectory.getAbsolutePath());
		}
		return created;
	}

	/**
	 * Reads the path from the global chart window. The cast throws ClassCastException if that
	 * global holds another type.
	 */
	protected String recordingPath() {
		ChartWindowController chartWindowController = (ChartWindowController) Globals.chartWindowClass;
		return chartWindowController.recordingPath();
	}

	/**
	 * Failures, including a missing icon resource, are logged and swallowed, so report building
	 * continues without the logo file. An existing elsano_logo.png is overwritten.
	 */
	private void copyLogos(File containerDirectory) {
		try (InputStream elsanoLogoStream = ReportBuilder.class.getResourceAsStream("/application/icons/ElsanoIcon_64x64.png"))
		{
		Files.copy(elsanoLogoStream, new File(containerDirectory, "elsano_logo.png").toPath(), StandardCopyOption.REPLACE_EXISTING);
	 }catch (Throwable t) {
			LOGGER.error("Failed to copy logos", t);}
	}

	private void substituteBasicProperties(Document document, Date generatedDate) {
		// These are all basic text strings that are substituted directly
		String descriptiveName = originalTracePath.getName().replaceAll("(?i)\\.qps$", "");
		String generatedTime = dateAndTimeFormat.format(generatedDate) + " UTC";
		// Without explicit versions, the running application's name and qualified version are
		// used.
		String programName = generatingQPSProgramVersion != null ? generatingQPSProgramVersion
																 : AppVersion.getAppName() + " " + AppVersion.getQualifiedAppVersion();
		String reportingVersion = generatingQPSProgramVersionShort != null ? generatingQPSProgramVersionShort
																		   : AppVersion.getQualifiedAppVersion();
		// Shows "---" when the capture version was never set.
		String captureVersion = captureQPSProgramVersion != null ? captureQPSProgramVersion : "---";

		document.select(".descriptive-name").forEach(element ->
				element.text(descriptiveName)
		);
		document.select(".generated-time").forEach(element ->
				element.text(generatedTime)
		);
		document.select(".program-name").forEach(element ->
				element.text(programName)
		);
		document.select(".reporting-version").forEach(element ->
				element.text(reportingVersion)
		);
		document.select(".capture-version").forEach(element ->
				element.text(captureVersion)
		);
		document.select(".trace-file").forEach(element ->
				element.text(originalTracePath.getAbsolutePath())
		);
		document.select(".capture-date").forEach(element -> {
			// Formatting happens inside the lambda, so captureDateTime is only dereferenced when
			// the template has a .capture-date element.
			String formattedCaptureDate = dateAndTimeFormat.format(captureDateTime) + " UTC";
			element.text(formattedCaptureDate);
		});
		DurationStringFormat durationStringFormat = new DurationStringFormat(3);
		String traceDurationString = durationStringFormat.prettyStringFromDuration(traceDuration, "hms");
		document.select(".trace-duration").forEach(element ->
				element.text(traceDurationString)
		);
		document.select(".trace-file-format").forEach(element ->
				element.text(traceFileFormatVersion)
		);
		// A blank or null description adds nothing. Otherwise it is HTML-escaped and each line
		// break becomes <br/>, e.g. "a<b" then newline then "c" becomes "a&lt;b<br/>" then newline
		// then "c", appended as one table row.
		document.select(".report-metadata").forEach(element -> {
			if (description != null && !description.isEmpty()) {
				String escaped = StringEscapeUtils.escapeHtml4(description);
				escaped = escaped.replaceAll("\\R", "<br/>\n");
				element.append("<tr><th>Description</th><td>" + escaped + "</td></tr>\n");
			}
		});

		document.title(descriptiveName);
	}

	/**
	 * Writes filename.pdf in the given directory, overwriting any existing file. layout must run
	 * before createPDF.
	 */
	private File xhtmlToPdf(String xhtml, File containerDirectory, String filename) throws IOException {
		File output = new File(containerDirectory, filename + ".pdf");
		LOGGER.info("Generating pdf report at " + output.getAbsolutePath());
		ITextRenderer iTextRenderer = new ITextRenderer();
		// The report directory is the base URL, so relative references such as elsano_logo.png
		// resolve there. For that reason the logo is copied before the PDF is rendered.
		iTextRenderer.setDocumentFromString(xhtml, containerDirectory.toURI().toURL().toString());
		iTextRenderer.layout();
		try (OutputStream os = new FileOutputStream(output)) {
			iTextRenderer.createPDF(os);
		}
		return output;
	}

	/**
	 * computeIfAbsent keeps the id stable, so the TOC link and the section anchor always agree.
	 */
	private String getSectionAnchor(ReportSection section) {
		anchors.computeIfAbsent(section, s -> {
			// Create the section id from the section title, replacing vertical whitespace with empty,
			// horizontal whitespace with underscore and other non-word characters with empty
			String title = s.getTitle();
			// Example: "Packet Loss (RX)" becomes "Packet_Loss_(RX)" after the whitespace steps,
			// then "Packet_Loss_RX" once non-word characters are dropped. Underscores are word
			// characters, so they survive.
			String cleanTitle = title
					.replaceAll("\\v", "")
					.replaceAll("\\h", "_")
					.replaceAll("\\W", "");
			// An empty or already used id gets "_" plus 32 hex digits from a random UUID. The same
			// title therefore yields a different suffix on each build.
			if (cleanTitle.isEmpty() || anchors.containsValue(cleanTitle)) {
				// This id is empty or already used. Generate a new one
				cleanTitle = cleanTitle + "_" + UUID.randomUUID().toString().replace("-", "");
			}
			return cleanTitle;
		});
		return anchors.get(section);
	}

	/**
	 * Rows are joined with newlines. Each .toc-table element has its existing children replaced by
	 * them.
	 */
	private void substituteToc(Document document) {
		// Construct a row for each section and substitute the generated html
		String rows = sections.stream()
				.map(this::createTocRow)
				.collect(Collectors.joining("\n"));
		document.select(".toc-table").forEach(element -> element.html(rows));
	}

	/**
	 * The anchor holds only word characters, so it is inserted unescaped. The title is escaped
	 * because it is user-visible text.
	 */
	private String createTocRow(ReportSection section) {
		String title = StringEscapeUtils.escapeHtml4(section.getTitle());
		String href = "#" + getSectionAnchor(section);
		return "<tr><td><a href=\"" + href + "\">" + title + "</a></td></tr>";
	}

	/**
	 * All sections are rendered before anything is inserted. The first failure returns false and
	 * leaves the document without any section bodies.
	 */
	private boolean substituteSections(Document document, Consumer<String> errorConsumer, Consumer<String> statusConsumer) {
		List<String> sectionHtmls = new ArrayList<>();
		for (int i = 0; i < sections.size(); i++) {
			// Only the final section gets the content-item-last class, so the template can style
			// it differently.
			boolean last = i == sections.size() - 1;
			Optional<String> sectionHtml = createSectionHtml(sections.get(i), last, errorConsumer, statusConsumer);
			if (sectionHtml.isEmpty()) {
				// Fatal error within the section. Pass failure up to be handled at the top level
				return false;
			}
			sectionHtmls.add(sectionHtml.get());
		}
		String allSectionHtml = String.join("\n", sectionHtmls);
		// Appended after any content the template already has inside .outer-container.
		document.select(".outer-container").forEach(element -> element.append(allSectionHtml));
		return true;
	}

	/**
	 * Wraps a section's content with its anchor, escaped heading, back link and rule. An empty
	 * Optional from the section is passed up unchanged, since the section reports its own errors
	 * through the consumers.
	 */
	private Optional<String> createSectionHtml(ReportSection section, boolean last, Consumer<String> errorConsumer, Consumer<String> statusConsumer) {
		String contentItemClass = last ? "content-item-last" : "content-item";
		StringBuilder contentBuilder = new StringBuilder();
		contentBuilder.append("<div class=\"").append(contentItemClass).append("\">\n");
		contentBuilder.append("<a id=\"").append(getSectionAnchor(section)).append("\"></a>\n");
		contentBuilder.append("<h2>").append(StringEscapeUtils.escapeHtml4(section.getTitle())).append("</h2>\n");

		Optional<String> content = section.getContent(errorConsumer, statusConsumer);
		if (content.isEmpty()) {
			return Optional.empty();
		}

		contentBuilder.append(content.get());
		// Links back to the element with id index.
		contentBuilder.append("<p class=\"backlink\"><a href=\"#index\">Back to index</a></p>\n");
		contentBuilder.append("<hr/>\n");
		contentBuilder.append("</div>\n");

		return Optional.of(contentBuilder.toString());
	}
}
