/*
 * Holds the signal groups read from repeated Group XML elements and can list their names in group
 * order.
 */
package breaker.model.support;

import jakarta.xml.bind.annotation.XmlElement;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class SignalGroups {
    private List<SignalGroup> signalGroupList;

    @XmlElement(name = "Group")
    public List<SignalGroup> getSignalGroupList() {
        return signalGroupList;
    }

    public void setSignalGroupList(List<SignalGroup> signalGroupList) {
        this.signalGroupList = signalGroupList;
    }

    /**
     * Maps each group to its name with a stream, keeping list order along with any duplicate or
     * null names. It throws NullPointerException when the list was never set, for example after
     * reading XML with no Group element.
     */
    public List<String> getAllGroupNames(){
        return signalGroupList.stream()
                .map(SignalGroup::getName)
                .collect(Collectors.toList());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SignalGroups that = (SignalGroups) o;
        return Objects.equals(signalGroupList, that.signalGroupList);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(signalGroupList);
    }

    @Override
    public String toString() {
        return "SignalGroups{" +
                "signalGroupList=" + signalGroupList +
                '}';
    }
}
