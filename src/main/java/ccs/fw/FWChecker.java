package ccs.fw;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Class dedicated to performing a call to the firmware update request search api for a particular device
 * -
 * - Use fwSearch () to perform the call
 * - Use latestVersionBlock () to extract the most recent release from the returned page
 *
 *
 *
 */
public class FWChecker {

    /**************************************
     * Private Fields
     *************************************/

    private final String queryUrl = "https://vendor.example/product-check/firmware-search/?field_part_number_value="; // constant that holds the basic query part of the url

    /**
     * Holds the simplified part number, which may be null, and forms part of the query URL and of
     * the "Ver:" search key.
     */
    protected String deviceName;
    protected String fpgaVersionNumber;
    protected String fwVersionNumber;


    /**************************************
     * Constructor
     *************************************/
    public FWChecker (String deviceName, String fpgaVersionNumber, String fwVersionNumber) {

        // Reduces the serial-and-name string to a part number, e.g. "SN300105::QTL1945-01-004 ..."
        // becomes "QTL1945".
        this.deviceName = extractDeviceName (deviceName);
        this.fpgaVersionNumber = fpgaVersionNumber;
        this.fwVersionNumber = fwVersionNumber;
    }


    /**************************************
     * Methods
     *************************************/

    /**
     * Simplifies deviceName such that it equal's the search engine's part number e.g.:
     * -- SN: SN300105, deviceName: QTL1945-01-004 PL003 Rev0 AA-Side-A, simplified deviceName: QTL1945
     * -- SN: SN300105, deviceName: QTL1999-03-016 (Processor:1.01,Vsys:2.61) - PSMB-6G Rev:A (FPGA:1.13) PSMB-6G Rev:A (FPGA:1.13) PSMB-6G Rev:A (FPGA:2.23) PSMB-6G Rev:A (FPGA:1.13) PSMB-6G Rev:A (FPGA:1.18) NCPSMB of 5 Modules, simplified deviceName: QTL1999
     * -- SN: SN300105, deviceName: QTL1999-01-008 PL018 Rev0 AA, Processor:5.1, FPGA:1.263, simplified deviceName: QTL1999
     *
     *
     * @return String
     */
    private String extractDeviceName (String deviceName) {

        // Null or empty input yields null, which is then appended to the query as the text "null".
        if (deviceName == null || deviceName.isEmpty ()) return null;

        String deviceNameCopy = deviceName;

        //---Remove SN
        int colonIndex = deviceNameCopy.indexOf ("::");
        // Takes the text after the first "::"; without "::" the whole string is kept.
        if (colonIndex != -1) deviceNameCopy = deviceNameCopy.substring (colonIndex + "::".length ());

        //---Remove - and everything after it
        int hyphenIndex = deviceNameCopy.indexOf ("-");
        // Cutting at the first hyphen leaves the base part number, e.g. "QTL1999-03-016" becomes
        // "QTL1999".
        if (hyphenIndex != -1) deviceNameCopy = deviceNameCopy.substring (0, hyphenIndex);

        return deviceNameCopy;
    }


    public String getDeviceName () {

        return deviceName;
    }

    public String getFpgaVersionNumber () {

        return fpgaVersionNumber;
    }

    public String getFwVersionNumber () {

        return fwVersionNumber;
    }




    //-----------------------------------------------------------------------------
    // Call the firmware update source.
    // Returns HttpResponse, which then needs to be checked!!!
    //-----------------------------------------------------------------------------
    public HttpResponse <String> fwSearch () {

        // Returns null on I/O failure or interruption; callers must check both null and the status
        // code.
        HttpResponse <String> response = null;

        try {

            String urlString = queryUrl + deviceName;

            // A new client is built for each call. Redirects are followed, and both the connect
            // and request timeouts are 20 s.
            HttpClient client = HttpClient.newBuilder ()
                    .version (HttpClient.Version.HTTP_1_1)
                    .followRedirects (HttpClient.Redirect.NORMAL)
                    .connectTimeout (Duration.ofSeconds (20))
                    .build ();

            HttpRequest request = HttpRequest.newBuilder ()
                    .uri (URI.create (urlString))
                    .timeout (Duration.ofSeconds (20))
                    .GET ()
                    .build ();

            // On InterruptedException the interrupt flag is not restored before null is returned.
            response = client.send (request, HttpResponse.BodyHandlers.ofString ());

        }
        catch (IOException | InterruptedException e) {

            return null;
        }

        return response;
    }

    //-----------------------------------------------------------------------------
    // From a returned html page extract all version blocks for this device
    //-----------------------------------------------------------------------------
    public List <VersionBlock> extractVersionBlocks (String htmlPage) {

        List <VersionBlock> versionBlocks = new ArrayList <> ();


        //---Search for first instance of "Ver:" followed by the simplified device name e.g. "Ver:QTL1945"
        String searchString = "Ver:" + deviceName;

        // Only the first "Ver:<part>" occurrence is used, and the block stops at the next
        // "</div>".
        int searchStringIndex = htmlPage.indexOf (searchString);
        if (searchStringIndex == -1) return versionBlocks;


        //---Find first closing div after search String
        int closingDivIndex = htmlPage.indexOf ("</div>", searchStringIndex);

        //---If no closing for found device check then there is no html block
        if (closingDivIndex == -1) return versionBlocks;



        String versionsBlockString = htmlPage.substring (searchStringIndex, closingDivIndex);


        //---Get all indices of  "Ver:" in the versionsBlockString
        List <Integer> verIndices = new ArrayList <> ();

        int startIndex = 0;
        boolean keepIterating = true;
        while (keepIterating == true) {

            int verIndex = versionsBlockString.indexOf ("Ver:", startIndex);

            if (verIndex == -1) keepIterating = false;

            else {

                verIndices.add (verIndex);

                // Moves past the match so the same "Ver:" is not found again.
                startIndex = verIndex + "Ver:".length ();
            }
        }


        //---For each of the Ver entries extract a version block
        for (int i = 0; i < verIndices.size (); i++) {

            int verIndex = verIndices.get (i);

            // Each block's fields are searched from its own "Ver:" onward; a block with any field
            // missing is dropped.
            VersionBlock versionBlock = extractVersionBlock (versionsBlockString, verIndex);
            if (versionBlock != null) versionBlocks.add (versionBlock);
        }



        return versionBlocks;
    }

    //-----------------------------------------------------------------------------
    // From some string that contains a VersionBlock delimited by Ver, FW, FPGA, Desc, Link strings, extract the VersionBlock, taking the first instance of .zip as the end of the block
    //-----------------------------------------------------------------------------
    public VersionBlock extractVersionBlock (String string, int startIndex) {

        int verIndex = string.indexOf ("Ver:", startIndex);
        if (verIndex == -1) return null;

        // Field searches start at startIndex, not at the preceding field. They assume the order
        // Ver, FW, FPGA, Desc, Link, .zip; a different order makes substring throw.
        int fwIndex = string.indexOf ("FW:", startIndex);
        if (fwIndex == -1) return null;

        int fpgaIndex = string.indexOf ("FPGA:", startIndex);
        if (fpgaIndex == -1) return null;

        int descIndex = string.indexOf ("Desc:", startIndex);
        if (descIndex == -1) return null;

        int linkIndex = string.indexOf ("Link:", startIndex);
        if (linkIndex == -1) return null;

        int zipIndex = string.indexOf (".zip", startIndex);
        if (zipIndex == -1) return null;


        String ver = string.substring (verIndex + "Ver:".length (), fwIndex);
        ver = ver.trim ();

        String fw = string.substring (fwIndex + "FW:".length (), fpgaIndex);
        fw = fw.trim ();

        String fpga = string.substring (fpgaIndex + "FPGA:".length (), descIndex);
        fpga = fpga.trim ();

        String desc = string.substring (descIndex + "Desc:".length (), linkIndex);
        desc = desc.trim ();

        // The link includes the ".zip" suffix; text up to the first ".zip" is taken.
        String link = string.substring (linkIndex + "Link:".length (), zipIndex + ".zip".length ());
        link = link.trim ();


        return new VersionBlock (ver, fw, fpga, desc, link);
    }

    /**
     * Method to extract the latest VersionBlock from some htmlPage retrieved by the search API
     * -
     *
     *
     * @return VersionBlock
     */
    public VersionBlock latestVersionBlock (String htmlPage) {

        List <VersionBlock> versionBlocks = extractVersionBlocks (htmlPage);

        if (versionBlocks.isEmpty ()) return null;

        // Nothing to compare when there is only one block.
        if (versionBlocks.size () == 1) return versionBlocks.getFirst ();

        VersionBlock latest = versionBlocks.getFirst ();

        for (int i = 1; i < versionBlocks.size (); i++) {

            VersionBlock versionBlock_i = versionBlocks.get (i);

            // Strict greater-than, so among equal version numbers the earliest block in the page
            // is kept.
            if (versionBlock_i.versionNumber () > latest.versionNumber ()) {

                latest = versionBlock_i;
            }
        }

        return latest;
    }


}
