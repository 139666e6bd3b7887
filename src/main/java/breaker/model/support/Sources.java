package breaker.model.support;

import jakarta.xml.bind.annotation.XmlElement;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Holds the repeated Source elements; the list stays null when no Source element is present.
 */
public class Sources {
    private List<Source> sourceList;

    @XmlElement(name = "Source")
    public List<Source> getSourceList() {
        return sourceList;
    }

    public void setSourceList(List<Source> sourceList) {
        this.sourceList = sourceList;
    }

    /**
     * Source names in list order; empty when no Source element was read.
     */
    public List<String> getAllSourceNames() {
        // The shared empty list is immutable, so callers must not add to the result.
        if (sourceList == null) {
            return Collections.emptyList();
        }
        // A new list is built on every call; changing it leaves sourceList unchanged.
        return sourceList.stream()
                .map(Source::getName)
                .collect(Collectors.toList());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Sources that = (Sources) o;
        // Order sensitive: the same sources in another order are not equal.
        return Objects.equals(sourceList, that.sourceList);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(sourceList);
    }

    @Override
    public String toString() {
        return "Sources{" +
                "sourceList=" + sourceList +
                '}';
    }
}
