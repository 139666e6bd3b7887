/*
 * Base for report sections that tabulate per-channel statistics over a time span: subclasses
 * supply the numbers through determineStats and getContent turns them into HTML. The output is a
 * paragraph giving the span, then one table per visible channel group with min, max, mean and RMS
 * for each visible channel. Groups and channels follow the channel manager's visible ordering.
 * Units come from the AnalyseStatistics built over the recording directory, and a null result from
 * determineStats makes the whole section empty.
 */
package com.elsano.qps.reports;

import Channels.ChannelInfoRecord;

import timeline.DurationStringFormat;

import com.elsano.channels.ChannelManager;
import com.elsano.qc.files.DataFileProperties;
import com.elsano.qc.utils.MovingStats;
import com.elsano.qc.utils.Range;
import com.elsano.qc.utils.UnitConverter;
import com.elsano.qc.utils.Utilities;
import com.elsano.qc.utils.pairs.GrpCh;

import java.io.File;
import java.time.Duration;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.apache.commons.text.StringEscapeUtils;

import utils.DurationUtils;
import utils.analyse.stats.AnalyseStatistics;

public abstract class TraceStatsSection implements ReportSection
{
    protected final File recDir;
    protected Range recordRange;
    /**
     * Built from recDir at construction; getContent reads its selected channels to find each
     * channel's units.
     */
    protected final AnalyseStatistics analyseStatistics;
    private final ChannelManager channelManager;
    protected String sectionTitle;
    private final Duration startTime;
    private final Duration endTime;

    public TraceStatsSection(File recDir,
                             ChannelManager channelManager,
                             Duration startTime,
                             Duration endTime)
    {
        this.recDir = recDir;
        this.channelManager = channelManager;
        this.analyseStatistics = new AnalyseStatistics(this.recDir);

        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * Returns statistics keyed by group and channel for this section's span; returning null makes
     * getContent return an empty Optional.
     */
    public abstract Map<GrpCh, DataFileProperties> determineStats();

    @Override
    public Optional<String> getContent(Consumer<String> errorConsumer,
                                       Consumer<String> statusConsumer)
    {
        StringBuilder builder = new StringBuilder();

        // The end is formatted first and its unit text reused for the start, so both ends read in
        // one unit; the hms forms follow in parentheses.
        String endFormatted = DurationUtils.toText(this.endTime);
        String endUnits = UnitConverter.removeNumber(endFormatted);

        String startFormatted = DurationUtils.toText(this.startTime, endUnits);

        DurationStringFormat hmsFormat = new DurationStringFormat(0);
        String startHms = hmsFormat.prettyStringFromDuration(this.startTime, "hms");
        String endHms = hmsFormat.prettyStringFromDuration(this.endTime, "hms");

        String startEndText = startFormatted + " to " + endFormatted + " (" + startHms + " to " + endHms + ")";
        startEndText = StringEscapeUtils.escapeHtml4(startEndText);

        builder.append("<p>")
               .append("<span class=\"field-title-span\">Time: </span>")
               .append(startEndText)
               .append("</p>\n");

        Map<GrpCh, DataFileProperties> channelStats = determineStats();
        // The time paragraph already built is discarded when there are no statistics.
        if(channelStats == null)
        {
            return Optional.empty();
        }

        final Map<GrpCh, String> unitMap = new HashMap<>();
        // Digital channels get no unit text, and channels outside the selected set later default
        // to an empty unit.
        analyseStatistics.getSelectedChannels()
                         .forEach(cir ->
                                  {
                                      final String units = cir.isDigital() ? "" : cir.getUnits();
                                      unitMap.put(cir.grpCh(), units);
                                  });

        // Group names in this map are matched in lower case, and its key iteration order is taken
        // as the group rank.
        final Map<String, List<ChannelInfoRecord>> order = channelManager.getOrderedVisibleGroupChannelMap();
        final List<String> lowerCaseGroupOrder = order.keySet().stream().toList();

        // Groups sort by the position of their lower-cased name in that rank, so names differing
        // only in case compare equal and share one table, keyed by the first spelling seen.
        final Map<String, Map<GrpCh, DataFileProperties>> orderedStats =
                new TreeMap<>(Comparator.comparing(s -> lowerCaseGroupOrder.indexOf(s.toLowerCase())));

        for(Map.Entry<GrpCh, DataFileProperties> entrySet : channelStats.entrySet())
        {
            GrpCh key = entrySet.getKey();
            final String lowerCaseGroup = key.getGroup().toLowerCase();
            // Statistics for groups or channels that are not visible are dropped, which also keeps
            // indexOf from returning -1 inside the comparators.
            if(!order.containsKey(lowerCaseGroup))
            {
                continue;
            }

            final boolean visibleChannel = order.getOrDefault(lowerCaseGroup, List.of())
                                                 .stream()
                                                 .anyMatch(cir -> cir.grpCh().equals(key));
            if(!visibleChannel)
            {
                continue;
            }

            // Each group's inner map is created on first use, with a comparator ranking channels
            // by their position in that group's visible list.
            final Map<GrpCh, DataFileProperties> localProps = orderedStats.computeIfAbsent(key.getGroup(),
                    group ->
                    {
                        final List<ChannelInfoRecord> rawOrder = order.getOrDefault(group.toLowerCase(), List.of());
                        final List<GrpCh> localOrder = rawOrder.stream().map(ChannelInfoRecord::grpCh).toList();
                        final Comparator<GrpCh> comparator = Comparator.comparing(localOrder::indexOf);
                        return new TreeMap<>(comparator);
                    });

            localProps.put(key, entrySet.getValue());
        }

        for(var entry : orderedStats.entrySet())
        {
            // The header cell shows the group name with its first letter capitalised; the first
            // column of each row then holds the channel name.
            String group = Utilities.capitaliseFirstLetter(entry.getKey());
            Map<GrpCh, DataFileProperties> localProps = entry.getValue();

            builder.append("<table class=\"result-table result-table-full\">\n");
            builder.append("<tbody>\n");

            builder.append("<tr>");
            builder.append("<th>")
                   .append(StringEscapeUtils.escapeHtml4(group))
                   .append("</th>");
            builder.append("<th>")
                   .append(StringEscapeUtils.escapeHtml4("Min"))
                   .append("</th>");
            builder.append("<th>")
                   .append(StringEscapeUtils.escapeHtml4("Max"))
                   .append("</th>");
            builder.append("<th>")
                   .append(StringEscapeUtils.escapeHtml4("Mean"))
                   .append("</th>");
            builder.append("<th>")
                   .append(StringEscapeUtils.escapeHtml4("RMS"))
                   .append("</th>");
            builder.append("</tr>\n");

            for(Map.Entry<GrpCh, DataFileProperties> propertiesEntry : localProps.entrySet())
            {
                GrpCh grpCh = propertiesEntry.getKey();
                String ch = grpCh.getChannel();
                DataFileProperties dataFileProperties = propertiesEntry.getValue();
                long numberValues = dataFileProperties.getNumberValues();
                MovingStats stats = dataFileProperties.getStats();
                final String units = unitMap.getOrDefault(grpCh, "");

                String minStr;
                String maxStr;
                String meanStr;
                String rmsStr;

                // A channel with no samples shows --- for all four values; otherwise each goes
                // through ReportUtils.formattedValue, which also prints --- for non-finite values.
                // Units follow after a space, e.g. 12.50 V at precision 2.
                if(numberValues == 0)
                {
                    minStr = "--- " + units;
                    maxStr = "--- " + units;
                    meanStr = "--- " + units;
                    rmsStr = "--- " + units;
                }
                else
                {
                    minStr = ReportUtils.formattedValue(stats.min()) + " " + units;
                    maxStr = ReportUtils.formattedValue(stats.max()) + " " + units;
                    meanStr = ReportUtils.formattedValue(stats.mean()) + " " + units;
                    rmsStr = ReportUtils.formattedValue(stats.rms()) + " " + units;
                }

                // Every cell is HTML-escaped because channel names and unit strings come from
                // data.
                builder.append("<tr>");
                builder.append("<td>")
                       .append(StringEscapeUtils.escapeHtml4(ch))
                       .append("</td>");
                builder.append("<td>")
                       .append(StringEscapeUtils.escapeHtml4(minStr))
                       .append("</td>");
                builder.append("<td>")
                       .append(StringEscapeUtils.escapeHtml4(maxStr))
                       .append("</td>");
                builder.append("<td>")
                       .append(StringEscapeUtils.escapeHtml4(meanStr))
                       .append("</td>");
                builder.append("<td>")
                       .append(StringEscapeUtils.escapeHtml4(rmsStr))
                       .append("</td>");
                builder.append("</tr>\n");

            }

            builder.append("</tbody>\n");
            builder.append("</table>\n");
            builder.append("<br/>\n");
        }

        // Present whenever statistics exist, even if no visible group produced a table.
        return Optional.of(builder.toString());
    }

}
