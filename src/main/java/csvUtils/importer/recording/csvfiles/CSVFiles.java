/*
 * Keeps the CSV files chosen for a merge, together with an optional second list of copies whose
 * channel columns carry a per-file prefix. fileToUse picks the prefixed list only when it is the
 * same size as the original list, and arrangeFiles, validate and groupBySampleTime all work on
 * that choice. The expected order of calls is: add files, apply prefixes if wanted, arrange the
 * files by sample interval and then start time, and then validate, which rejects any list that is
 * not in increasing interval order.
 */
package csvUtils.importer.recording.csvfiles;

import com.elsano.qc.utils.pairs.LongLongPair;
import com.elsano.qc.utils.pairs.ObjectObjectPair;

import csvUtils.importer.CSVHeader;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CSVFiles
{
    private List<CSVFile> csvFiles = new ArrayList<>();
    /**
     * Copies written by applyPrefixes; the list is replaced as a whole, never appended to.
     */
    private List<CSVFile> csvFilesPrefixed = new ArrayList<>();

    public List<CSVFile> getCsvFiles()
    {
        return csvFiles;
    }

    public void setCsvFiles(List<CSVFile> csvFiles)
    {
        this.csvFiles = csvFiles;
    }

    public List<CSVFile> getCsvFilesPrefixed()
    {
        return csvFilesPrefixed;
    }

    public boolean addFile(CSVFile csvFile)
    {
        // Files are matched by absolute path, so adding one already present returns false and
        // leaves the list unchanged.
        for (CSVFile existingFile : csvFiles)
            if ( existingFile.csvFile.getAbsolutePath().equals(csvFile.csvFile.getAbsolutePath()) )
                return false;

        csvFiles.add(csvFile);

        return true;
    }

    public void clearFiles()
    {
        csvFiles.clear();
    }

    public void clearPrefixedFiles()
    {
        csvFilesPrefixed.clear();
    }

    public int size()
    {
        return csvFiles.size();
    }

    public boolean applyPrefixes(String prefix, File dstDir)
    {
        int numberFiles = csvFiles.size();
        // With no file or one file there is nothing to tell apart, so this returns true and leaves
        // the prefixed list as it is.
        if (numberFiles <= 1)
            return true;

        //< If there are already prefixed files, delete them
        for (CSVFile prefixedFile : csvFilesPrefixed)
        {
            // Copies from an earlier run are deleted from disk first; if any delete fails, this
            // returns false before new copies are written.
            File file = prefixedFile.csvFile;
            if (file.exists())
            {
                boolean deleteOK = file.delete();
                if (!deleteOK)
                    return false;
            }
        }

        boolean updateFile = false;

        List<CSVFile> updatedFiles = new ArrayList<>();

        for (int i=0; i<numberFiles; i++)
        {
            // The prefix "Dev" gives "Dev1_" for the first file and "Dev2_" for the second,
            // following the current list order.
            String channelPrefix = prefix + (i + 1) + "_";

            CSVFile csvFile = csvFiles.get(i);
            CSVHeader header = csvFile.header;
            String headerLine = header.getLine(true);

            String[] tokens = headerLine.split(",");

            StringBuilder sb = new StringBuilder();
            // The first column, the time column, keeps its name unprefixed.
            sb.append(tokens[0]);
            sb.append(",");

            for (int j = 1; j<tokens.length; j++)
            {
                String columnHeader = tokens[j];

                // Annotation columns are left out of the new header. For example,
                // Time,Annotation,B becomes Time,Dev1_B, and Time,A,Annotation becomes
                // Time,Dev1_A, once the trailing comma is removed.
                if (!columnHeader.startsWith("Annotation"))
                {
                    sb.append(channelPrefix + columnHeader);

                    if (j != tokens.length - 1)
                        sb.append(",");
                }
            }

            String newHeader = sb.toString();

            //< If trailing columns were skipped the line will end in "," so this has to be stripped off before passing it
            if (newHeader.endsWith(","))
                newHeader= newHeader.substring(0, newHeader.length() - 1);

            File dir;
            // Without a destination directory, each copy is written beside its source file.
            if (dstDir == null)
                dir = new File(csvFile.csvFile.getParent());
            else
                dir = dstDir;

            ReplaceCSVFileHeader replaceCSVFileHeader = new ReplaceCSVFileHeader(csvFile, newHeader, updateFile, dir);

            // Any failed rewrite returns false, and csvFilesPrefixed keeps its old entries.
            boolean replaceOK = replaceCSVFileHeader.replace();
            if (!replaceOK)
                return false;

            File updatedFile = replaceCSVFileHeader.getUpdatedFile();

            // Each copy is analysed again, so its header and times describe the rewritten file.
            CSVFile updatedCSVFile = new CSVFile(updatedFile);
            updatedFiles.add(updatedCSVFile);
        }

        // The prefixed list changes only after every file has been rewritten.
        csvFilesPrefixed = updatedFiles;

        return true;
    }

    public boolean isUsingPrefixedFiles()
    {
        // Only the sizes are compared, not which files the lists hold.
        return csvFilesPrefixed.size() == csvFiles.size();
    }

    public List<CSVFile> fileToUse()
    {
        List<CSVFile> files;

        // The same size test as isUsingPrefixedFiles decides which list every later step works on.
        if (csvFilesPrefixed.size() == csvFiles.size())
            files = csvFilesPrefixed;
        else
            files = csvFiles;

        return files;
    }

    public void arrangeFiles()
    {
        List<CSVFile> fileToUse = fileToUse();

        int numberFiles = fileToUse.size();
        if (numberFiles <= 1)
            return;

        List<CSVFile> csvFilesArranged = new ArrayList<>();

        //< Group together the files having the same dt_nS
        Map<Long, List<CSVFile>> dtSortedFiles = new TreeMap<>();

        for (CSVFile csvFile : fileToUse)
        {
            // The TreeMap keys ascend, so groups come out smallest interval first, including any
            // -1 interval.
            long dt_nS = csvFile.dt_nS;

            List<CSVFile> files = dtSortedFiles.get(dt_nS);
            if (files == null)
            {
                List<CSVFile> newList = new ArrayList<>();
                newList.add(csvFile);
                dtSortedFiles.put(dt_nS, newList);
            }
            else
                files.add(csvFile);
        }

        //< For each of the groups, sort the files according to their start times
        //< Add these to the list of csvFiles that have been arranged by sample rate and start time
        for (Map.Entry<Long, List<CSVFile>> entry : dtSortedFiles.entrySet())
        {
            List<CSVFile> files = entry.getValue();

            final List<CSVFile> filesSorted;
            if (files.size() == 1)
                filesSorted = files;
            else
            {
                // The comparator returns 0 only for equal ranges, so such files keep their input
                // order.
                files.sort(new CSVFileComparator());
                filesSorted = files;
            }

            csvFilesArranged.addAll(filesSorted);
        }

        // The new order is written back to whichever list fileToUse chose.
        if (isUsingPrefixedFiles())
            csvFilesPrefixed = csvFilesArranged;
        else
            csvFiles = csvFilesArranged;
    }

    /**
     * True if validated OK
     * Both files overlapping and having the same dt, and these have overlapping times AND a common channel supplier - error
     * Same channel being logged in different files - error
     */
    public ObjectObjectPair<Boolean,String> validate()
    {
        // The result starts as a failure; each check that fails sets its own message and returns
        // at once.
        ObjectObjectPair<Boolean, String> result = new ObjectObjectPair<>(false, "Error");

        List<CSVFile> fileToUse = fileToUse();

        final int numberFiles = fileToUse.size();
        if (numberFiles <= 1)
        {
            result.setPQ(true, "OK");
            return result;
        }

        //< Check that ordered according to dt
        boolean dtsOrdered = true;
        // Requires the intervals to never decrease along the list, which is the order arrangeFiles
        // produces.
        for (int i=0; i<fileToUse.size()-1; i++)
        {
            CSVFile csvFile_i = fileToUse.get(i);
            CSVFile csvFile_i1 = fileToUse.get(i+1);
            if (csvFile_i.dt_nS > csvFile_i1.dt_nS)
            {
                dtsOrdered = false;
                break;
            }
        }
        if (!dtsOrdered)
        {
            result.setPQ(false, "The files are not ordered according to sample rate");
            return result;
        }

        //< Check that there are no overlapping start and end times of files of the same sample rate
        boolean overlapping = false;
        // Within each group the files keep their list order, which after arrangeFiles is by start
        // time.
        Map<Long, List<CSVFile>> grouped = groupBySampleTime();
        for (Map.Entry<Long, List<CSVFile>> entry : grouped.entrySet())
        {
            List<CSVFile> groupFiles = entry.getValue();
            if (groupFiles.size() > 1)
            {
                for (int i=0; i<groupFiles.size()-1 && !overlapping; i++)
                {
                    CSVFile csvFile_i = groupFiles.get(i);
                    LongLongPair csvFile_i_se = csvFile_i.startEndTimes_nS;

                    for (int j=i+1; j<groupFiles.size(); j++)
                    {
                        CSVFile csvFile_i1 = groupFiles.get(j);
                        LongLongPair csvFile_i1_se = csvFile_i1.startEndTimes_nS;

                        // Compares each file with every later one of a group sorted by start
                        // time; a file ending after a later one starts overlaps.
                        if ( csvFile_i_se.getQ() > csvFile_i1_se.getP() )
                        {
                            // Overlapping times are an error only if the two headers share an
                            // allowed channel. A file that ends exactly where the next starts does
                            // not count as overlapping, because the test is strict.
                            List<String> commonAllowedChannels = csvFile_i.header.commonAllowedChannels(csvFile_i1.header);
                            if (!commonAllowedChannels.isEmpty()) {
                                overlapping = true;
                                break;
                            }
                        }
                    }
                }
                if (overlapping)
                    break;
            }
        }
        if (overlapping)
        {
            result.setPQ(false, "Files having the same sample rate have overlapping start/end times, which would result in data being overwritten when merged");
            return result;
        }

        //< Check that the same channel group/channel name doesn't occur in files of different sample times
        boolean duplicateChannel = false;
        for (Map.Entry<Long, List<CSVFile>> entry : grouped.entrySet())
        {
            long dt_nS = entry.getKey();
            List<CSVFile> files = entry.getValue();

            // Collects the allowed channels of every file in this group once each.
            List<String> filesChannels = new ArrayList<>();
            for ( CSVFile file : files)
            {
                List<String> allowedChannels = file.header.getAllowedChannels();
                for (String allowedChannel : allowedChannels)
                {
                    if (!filesChannels.contains(allowedChannel))
                        filesChannels.add(allowedChannel);
                }
            }

            // Any of those channels found in a group with a different interval marks a duplicate;
            // the inner break leaves only the channel loop, but the flag stays set.
            for (Map.Entry<Long, List<CSVFile>> otherEntry : grouped.entrySet())
            {
                long otherDt_nS = otherEntry.getKey();
                if (otherDt_nS != dt_nS)
                {
                    List<CSVFile> otherFiles = otherEntry.getValue();

                    for ( CSVFile file : otherFiles)
                    {
                        List<String> otherAllowedChannels = file.header.getAllowedChannels();
                        for (String otherAllowedChannel : otherAllowedChannels) {
                            if (filesChannels.contains(otherAllowedChannel)) {
                                duplicateChannel = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
        if (duplicateChannel)
        {
            result.setPQ(false, "The same channel group and name occurs in more than one sample rate group");
            return result;
        }

        result.setPQ(true, "OK");
        return result;
    }

    /**
     * Group the files based on their sample times
     */
    public Map<Long, List<CSVFile>> groupBySampleTime()
    {
        Map<Long, List<CSVFile>> grouped = new TreeMap<>();

        List<CSVFile> fileToUse = fileToUse();
        for (CSVFile csvFile : fileToUse)
        {
            long dt_ns = csvFile.dt_nS;

            // Files are keyed by interval in ascending order, each group keeping the order of
            // fileToUse.
            List<CSVFile> groupList = grouped.computeIfAbsent(dt_ns, k -> new ArrayList<>());
            groupList.add(csvFile);
        }

        return grouped;
    }

    private static class CSVFileComparator implements Comparator<CSVFile>
    {
        public CSVFileComparator() {}

        /**
         * Orders by start time, then by end time; 0 only for equal ranges.
         */
        @Override
        public int compare(CSVFile o1, CSVFile o2)
        {
            LongLongPair o1_se_nS = o1.startEndTimes_nS;
            LongLongPair o2_se_nS = o2.startEndTimes_nS;

            int byStart = Long.compare(o1_se_nS.getP(), o2_se_nS.getP());
            if (byStart != 0)
                return byStart;
            else
                return Long.compare(o1_se_nS.getQ(), o2_se_nS.getQ());
        }
    }
}
