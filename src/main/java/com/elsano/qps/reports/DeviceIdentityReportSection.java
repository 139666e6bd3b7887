/*
 * Renders the device identity part of the report as up to three HTML tables: device IDN, fixture
 * IDN and connection type. Each table is wrapped in an avoid-break div. The rows come from three
 * suppliers given at construction; each is called once per getContent, in that order, so any file
 * reading they do happens while the content is produced. Every key and value is HTML-escaped.
 */
package com.elsano.qps.reports;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.commons.text.StringEscapeUtils;

import utils.pairs.StringPair;

public class DeviceIdentityReportSection implements ReportSection {

    /**
     * Each supplier returns key/value rows; keys become th cells and values become td cells.
     */
    private final Supplier<List<StringPair>> idnItemSupplier;
    private final Supplier<List<StringPair>> fixtureItemSupplier;
    private final Supplier<List<StringPair>> connectionItemSupplier;

    public DeviceIdentityReportSection(Supplier<List<StringPair>> idnItemSupplier,
                                       Supplier<List<StringPair>> fixtureItemSupplier,
                                       Supplier<List<StringPair>> connectionItemSupplier) {
        this.idnItemSupplier = idnItemSupplier;
        this.fixtureItemSupplier = fixtureItemSupplier;
        this.connectionItemSupplier = connectionItemSupplier;
    }

    @Override
    public ReportSectionType getType() {
        return ReportSectionType.DEVICE_IDENTITY;
    }

    @Override
    public String getTitle() {
        return "Device Identity";
    }

    @Override
    public Optional<String> getContent(Consumer<String> errorConsumer,
                                       Consumer<String> statusConsumer) {
        final StringBuilder builder = new StringBuilder();

        // device IDN
        final List<StringPair> idnItems = idnItemSupplier.get();
        builder.append("<div class=\"avoid-break\">\n");
        builder.append("<h3>Device IDN</h3>\n");
        builder.append("<table class=\"result-table\">\n");
        builder.append("<tbody>\n");
        // The device table is always written, heading included, even when the list is empty.
        for (StringPair idnItem : idnItems) {
            builder.append("<tr>");
            builder.append("<th>").append(StringEscapeUtils.escapeHtml4(idnItem.getKey())).append("</th>");
            builder.append("<td>").append(StringEscapeUtils.escapeHtml4(idnItem.getValue())).append("</td>");
            builder.append("</tr>\n");
        }
        builder.append("</tbody>\n");
        builder.append("</table>\n");
        builder.append("</div>\n");

        // fixture IDN
        final List<StringPair> fixtureItems = fixtureItemSupplier.get();
        // Only the fixture list is checked here: a null or empty result drops the whole fixture
        // block, heading included.
        if (fixtureItems != null && !fixtureItems.isEmpty()) {
            builder.append("<div class=\"avoid-break\">\n");
            builder.append("<h3>Fixture IDN</h3>\n");
            builder.append("<table class=\"result-table\">\n");
            builder.append("<tbody>\n");
            for (StringPair fixtureItem : fixtureItems) {
                builder.append("<tr>");
                builder.append("<th>").append(StringEscapeUtils.escapeHtml4(fixtureItem.getKey())).append("</th>");
                builder.append("<td>").append(StringEscapeUtils.escapeHtml4(fixtureItem.getValue())).append("</td>");
                builder.append("</tr>\n");
            }
            builder.append("</tbody>\n");
            builder.append("</table>\n");
            builder.append("</div>\n");
        }

        // connection type
        final List<StringPair> connectionItems = connectionItemSupplier.get();
        // Like the device table, the connection table is always written.
        builder.append("<div class=\"avoid-break\">\n");
        builder.append("<h3>Connection Type</h3>\n");
        builder.append("<table class=\"result-table\">\n");
        builder.append("<tbody>\n");
        for (StringPair connectionItem : connectionItems) {
            builder.append("<tr>");
            builder.append("<th>").append(StringEscapeUtils.escapeHtml4(connectionItem.getKey())).append("</th>");
            builder.append("<td>").append(StringEscapeUtils.escapeHtml4(connectionItem.getValue())).append("</td>");
            builder.append("</tr>\n");
        }
        builder.append("</tbody>\n");
        builder.append("</table>\n");
        builder.append("</div>\n");

        // Content is always present; this section does not use the two consumers.
        return Optional.of(builder.toString());
    }
}
