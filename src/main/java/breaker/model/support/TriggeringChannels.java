/*
 * Wraps the TriggeringChannel entries read from repeated TriggeringChannel XML elements and gives
 * their names as a flat list.
 */
package breaker.model.support;

import jakarta.xml.bind.annotation.XmlElement;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class TriggeringChannels
{
    /**
     * Stays null until set; the getter hands it back as it is, while getAllChannelNames handles
     * the null case.
     */
    private List<TriggeringChannel> triggeringChannels;

    public TriggeringChannels()
    {
    }

    @XmlElement(name = "TriggeringChannel")
    public List<TriggeringChannel> getTriggeringChannels()
    {
        return triggeringChannels;
    }

    public void setTriggeringChannels(List<TriggeringChannel> triggeringChannels)
    {
        this.triggeringChannels = triggeringChannels;
    }

    /**
     * Returns names in list order, keeping duplicates; a null list gives an empty immutable list,
     * so callers need no null check.
     */
    public List<String> getAllChannelNames()
    {
        if(triggeringChannels != null)
        {
            return triggeringChannels.stream()
                    .map(TriggeringChannel::getName)
                    .collect(Collectors.toList());
        }
        else
        {
            return Collections.emptyList();
        }
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TriggeringChannels that = (TriggeringChannels) o;
        // Compares through List.equals, so the same channels in a different order are not equal.
        return Objects.equals(triggeringChannels, that.triggeringChannels);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(triggeringChannels);
    }

    @Override
    public String toString()
    {
        return "TriggeringChannels{" +
                "triggeringChannels=" + triggeringChannels +
                '}';
    }
}
