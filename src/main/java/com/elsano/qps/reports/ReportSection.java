package com.elsano.qps.reports;

import java.util.Optional;
import java.util.function.Consumer;

/**
 * One titled part of a generated HTML report.
 */
public interface ReportSection
{
    ReportSectionType getType();
    String getTitle();

    /**
     * Returns the generated section content as an optional HTML string.
     *
     * @param errorConsumer the error consumer
     * @param statusConsumer the status consumer
     * @return the generated section content HTML, or an empty optional if some error occurred
     */
    Optional<String> getContent(Consumer<String> errorConsumer,
                                Consumer<String> statusConsumer);
}
