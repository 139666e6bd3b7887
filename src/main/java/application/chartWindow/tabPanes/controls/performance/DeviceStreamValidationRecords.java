/*
 * Collects per-channel stream validation statistics: counts of processed values, validation errors
 * and render errors, plus the indices of the first 100 failing records. Callers bump the counters
 * as data flows, and getValidationResults then turns every tracked channel into a ValidationResult
 * record for display. reset clears all five maps together. Which channels should be tracked is
 * decided by the function passed to the constructor and exposed through allowChannel.
 */
package application.chartWindow.tabPanes.controls.performance;

import Channels.ChannelInfoRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

public class DeviceStreamValidationRecords {

   /**
    * Per channel, the record indices passed to addErrorRecord, in arrival order and capped at 100
    * entries.
    */
   private final Map<ChannelInfoRecord, List<Long>> errorRecordsMap = new HashMap<>();
   /**
    * Holds true only for channels that reached the 100-index cap; channels under the cap have no
    * entry and read as false.
    */
   private final Map<ChannelInfoRecord, Boolean> tooManyErrorsMap = new HashMap<>();
   private final Map<ChannelInfoRecord, AtomicLong> valuesProcessedCountMap = new HashMap<>();
   /**
    * Unlike errorRecordsMap, this counts every error, including those whose index was dropped at
    * the cap.
    */
   private final Map<ChannelInfoRecord, AtomicLong> errorCountMap = Collections.synchronizedMap(new HashMap<>());
   private final Map<ChannelInfoRecord, AtomicLong> renderErrorCountMap = Collections.synchronizedMap(new HashMap<>());
   private final Function<ChannelInfoRecord, Boolean> allowChannelFunction;


   public DeviceStreamValidationRecords(Function<ChannelInfoRecord, Boolean> allowChannelFunction) {
      this.allowChannelFunction = allowChannelFunction;
   }


   public void reset() {
      errorRecordsMap.clear();
      tooManyErrorsMap.clear();
      valuesProcessedCountMap.clear();
      errorCountMap.clear();
      renderErrorCountMap.clear();
   }


   public void incrementValuesProcessedCount(ChannelInfoRecord channelInfoRecord) {
      valuesProcessedCountMap.computeIfAbsent(channelInfoRecord, record -> new AtomicLong(0)).incrementAndGet();
   }


   public void addErrorRecord(ChannelInfoRecord channelInfoRecord, long record) {

      // The total is bumped before the cap check so it stays exact. Example: 150 errors on one
      // channel give errorCount 150 but only 100 stored indices.
      errorCountMap.computeIfAbsent(channelInfoRecord, record1 -> new AtomicLong(0)).incrementAndGet();

      List<Long> errorRecordIndices = errorRecordsMap.computeIfAbsent(channelInfoRecord, k -> Collections.synchronizedList(new ArrayList<>()));

      // Once the list already holds 100 indices, the 101st and later calls mark the channel and
      // discard the index instead of growing the list.
      if (errorRecordIndices.size() >= 100) {
         tooManyErrorsMap.put(channelInfoRecord, true);
         return;
      }

      errorRecordIndices.add(record);
   }


   public void addRenderError(ChannelInfoRecord channelInfoRecord) {
      renderErrorCountMap.computeIfAbsent(channelInfoRecord, record -> new AtomicLong(0)).incrementAndGet();
   }


   public List<ValidationResult> getValidationResults() {

      List<ValidationResult> validationResults = new ArrayList<>();

      // Channels are gathered from four maps; renderErrorCountMap is not among them, so its count
      // is only read for channels already found in the others.
      Set<ChannelInfoRecord> allChannels = new HashSet<>();
      allChannels.addAll(valuesProcessedCountMap.keySet());
      allChannels.addAll(errorCountMap.keySet());
      allChannels.addAll(tooManyErrorsMap.keySet());
      allChannels.addAll(errorRecordsMap.keySet());

      for (ChannelInfoRecord channelInfoRecord : allChannels) {

         String group = channelInfoRecord.getGroup();
         String channel = channelInfoRecord.getName();

         // The stored list itself goes into the result, not a copy, so indices added later still
         // show up through it.
         List<Long> validationFailedIndices = errorRecordsMap.getOrDefault(channelInfoRecord, Collections.emptyList());
         // Missing counters default to zero, so a channel with errors but no counted values
         // reports 0 processed.
         long valuesProcessedCount = valuesProcessedCountMap.getOrDefault(channelInfoRecord, new AtomicLong(0)).get();
         long errorCount = errorCountMap.getOrDefault(channelInfoRecord, new AtomicLong(0)).get();
         boolean tooManyErrors = tooManyErrorsMap.getOrDefault(channelInfoRecord, false);
         long renderErrorCount = renderErrorCountMap.getOrDefault(channelInfoRecord, new AtomicLong(0)).get();

         validationResults.add(new ValidationResult(group,
                                                    channel,
                                                    validationFailedIndices,
                                                    valuesProcessedCount,
                                                    tooManyErrors,
                                                    errorCount,
                                                    renderErrorCount));
      }

      return validationResults;
   }


   /**
    * Returns whatever the constructor's function returns; the validation window passes one that
    * rejects channels whose source is "calculated".
    */
   public boolean allowChannel(ChannelInfoRecord channelInfoRecord) {
      return allowChannelFunction.apply(channelInfoRecord);
   }


   /**
    * Snapshot of one channel's statistics; the validation window sorts these by group, then
    * channel name, before display.
    */
   public record ValidationResult(String group,
                                  String channel,
                                  List<Long> validationFailedIndices,
                                  long valuesProcessedCount,
                                  boolean tooManyErrors,
                                  long errorCount,
                                  long renderErrorCount) {

   }
}
