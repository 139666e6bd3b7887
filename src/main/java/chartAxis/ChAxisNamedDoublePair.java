/*
 * Pairs a group name with an array of doubles, and prints both through toString, with the array
 * shown element by element by Arrays.toString.
 */
package chartAxis;

import java.util.Arrays;

public class ChAxisNamedDoublePair {
    public final String groupName;
    public final double[] dataPair;
    public ChAxisNamedDoublePair(String groupName, double[] dataPair) {
        this.groupName = groupName;
        this.dataPair = dataPair;
    }
    @Override
    public String toString() {
        return "ChAxisNamedDoublePair{" +
                "groupName='" + groupName + '\'' +
                ", dataPair=" + Arrays.toString(dataPair) +
                '}';
    }
}
