/*
 * Lists the UI parts that can carry a color, each paired with the lowercase name used after
 * "element." in property keys; fromFileValue maps such a name back to its constant.
 */
package color;

import java.util.Arrays;
import java.util.Optional;

/**
 * Represents all elements of the user interface that can potentially have their own color definitions.
 */
public enum ColoredElement {
    AXIS("axis"),
    BACKGROUND("background"),
    DATA_BACKGROUND("data_background"),
    GRID("grid"),
    ANNOTATIONS("annotations"),
    COMMENTS("comments"),
    CURSOR_A("cursor_a"),
    CURSOR_B("cursor_b"),
    CURSOR_C("cursor_c"),
    CURSOR_D("cursor_d"),
    ;

    private final String fileValue;

    ColoredElement(String fileValue) {
        this.fileValue = fileValue;
    }

    public String getFileValue() {
        return this.fileValue;
    }

    /**
     * Scans all constants and matches case-insensitively, so "GRID" and "grid" both give GRID; an
     * unknown name gives an empty Optional.
     */
    public static Optional<ColoredElement> fromFileValue(String testValue) {
        return Arrays.stream(ColoredElement.values()).filter(existing -> testValue.equalsIgnoreCase(existing.fileValue)).findFirst();
    }


}
