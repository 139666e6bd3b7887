/*
 * XML-bound list of permitted PRBS ratio values, kept as strings. Equality and hash follow the
 * list contents, so two instances with the same values in the same order compare equal.
 */
package breaker.model.support;

import jakarta.xml.bind.annotation.XmlElement;

import java.util.List;
import java.util.Objects;

/**
 * The permitted PRBS ratio settings, one Value element each; the list stays null when none are
 * present.
 */
public class GlitchPRBS {
    private List<String> settingList;

    @XmlElement(name = "Value")
    public List<String> getSettingList() {
        return settingList;
    }

    public void setSettingList(List<String> settingList) {
        this.settingList = settingList;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GlitchPRBS that = (GlitchPRBS) o;
        // List comparison is element by element in order, and two null lists are equal.
        return Objects.equals(settingList, that.settingList);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(settingList);
    }

    @Override
    public String toString() {
        return "GlitchPRBS{" +
                "settingList=" + settingList +
                '}';
    }
}
