/*
 * Holds the list of auto annotations made for one group and channel pair. It supports adding
 * annotations, finding or removing one by its id, clearing the list, and checking whether any
 * annotation is still incomplete.
 */
package application.chartWindow.tabPanes.controls.autoanno;

import java.util.ArrayList;
import java.util.List;

public class GroupChannelAnnotations {

    // Group and channel for which the list of annotations was made
    protected String group;
    protected String channel;

    // Auto annotations for this group and channel
    protected List<AutoAnnotation> autoAnnotations;

    public GroupChannelAnnotations(final String group, final String channel) {
        this.group = group;
        this.channel = channel;
        this.autoAnnotations = new ArrayList<>();
    }

    public String getGroup() {
        return this.group;
    }

    public String getChannel() {
        return this.channel;
    }

    /**
     * Returns the internal list itself rather than a copy, so changes made by the caller also
     * change this object.
     */
    public List<AutoAnnotation> getAutoAnnotations() {
        return this.autoAnnotations;
    }

    public void addAutoAnnotation(AutoAnnotation autoAnnotation) {
        this.autoAnnotations.add(autoAnnotation);
    }

    /**
     * Searches the list in order and returns the first annotation with a matching id, or null if
     * none matches.
     */
    public AutoAnnotation getAutoAnnotation(int id) {
        for (AutoAnnotation autoAnnotation : this.autoAnnotations) {
            if (autoAnnotation.id == id) {
                return autoAnnotation;
            }
        }

        return null;
    }

    /**
     * Removes by index, and only the first match; it returns false if no annotation has the id.
     */
    public boolean removeAutoAnnotation(int id) {
        for (int i = 0; i < this.autoAnnotations.size(); i++) {
            final AutoAnnotation autoAnnotation = this.autoAnnotations.get(i);

            if (autoAnnotation.id == id) {
                this.autoAnnotations.remove(i);
                return true;
            }
        }

        return false;
    }

    public void clear() {
        this.autoAnnotations.clear();
    }

    public int size() {
        return this.autoAnnotations.size();
    }

    /**
     * Returns true at the first incomplete annotation; an empty list gives false.
     */
    public boolean hasIncompleteAutoTriggerAnnotations() {
        for (AutoAnnotation autoAnnotation : this.autoAnnotations) {
            if (!autoAnnotation.isComplete()) {
                return true;
            }
        }
        return false;
    }
}
