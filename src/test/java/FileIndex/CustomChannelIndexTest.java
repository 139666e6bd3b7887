/*
 * Builds a one-channel header of format 2.0 whose channel has type double and is marked as sparse
 * data. It creates a data001 index from that header in a temporary folder and checks the storage
 * type the index's metadata records. The program-wide format version is switched for the test and
 * restored in a finally block, so a failing assertion still leaves the program's own version for
 * later tests.
 */
package FileIndex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import Channels.ChannelInfoRecord;
import Channels.ChannelSourceType;

import dataSource.DataFormatVersion;
import dataSource.DataStorage;
import dataSource.StreamHeader_V2;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Custom channels imported into an open recording of format 2.0 (the format a CSV import writes)
 * get a new data001 index that records them as sparse, as their data files are written.
 */
class CustomChannelIndexTest {

    @TempDir
    Path recDir;

    @Test
    void customChannelOfAVersion20RecordingIsIndexedSparse() throws IOException {
        DataFormatVersion appDataFormatVersion = DataStorage.getInstance().getDataFormatVersion();
        DataStorage.getInstance().setDataFormatVersion(new DataFormatVersion(2.0, 2.2));
        try {
            StreamHeader_V2 header = new StreamHeader_V2(List.of(
                    "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>",
                    "<header>",
                    "<version>V3</version><legacyVersion>5</legacyVersion><legacyAverage>0</legacyAverage><legacyFormat>0</legacyFormat>",
                    "<mode>Single Rate</mode><devicePeriod>1000us</devicePeriod><mainPeriod>1000us</mainPeriod>",
                    "<channels><groupId>0</groupId>",
                    "<channel><name>Temp</name><group>Custom</group><units>C</units><maxTValue>2147483647</maxTValue>"
                            + "<dataPosition>0</dataPosition><channelDataSpecification><maxValue>2147483647</maxValue>"
                            + "<minValue>-2147483647</minValue><requiredBits>32</requiredBits><precision>0</precision>"
                            + "<type>double</type></channelDataSpecification></channel>",
                    "</channels>",
                    "</header>",
                    ">"), true);
            // getFirst takes the only channel of group 0.
            ChannelInfoRecord temp = header.getDetailsList(0).getFirst();
            // The source type is set before the index is built from this header.
            temp.setChannelSourceType(ChannelSourceType.SPARSEDATA);

            // Built directly from the altered header; no data file is written for the channel.
            StreamFileIndex index = new StreamFileIndex(recDir + File.separator, "data001", header, 0, StreamFileIndexType.BUFFER);

            // The first channel record is Temp; its storage type comes back as the text SPARSE
            // even though its header type is double.
            assertEquals("SPARSE", index.getRecordingMetaData().channelRecords.getFirst().getStorageType());
        } finally {
            DataStorage.getInstance().setDataFormatVersion(appDataFormatVersion);
        }
    }
}
