/*
 * Represents a labeled sequence region with a strand flag, a protein-product flag, a checked flag
 * that starts true, and string attributes. The region is a mutable SWT Point whose x is the start
 * index and y the end. When x is not below y, the region runs backward, and the normalized and
 * human-readable getters convert either direction to a forward ordering. compareTo sorts by that
 * normalized span.
 */
package com.calvetro.javabiotoolkit;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.graphics.Point;

public class Annotation implements Comparable<Annotation>, Cloneable, Serializable {
    private static final long serialVersionUID = 2799834224725445827L;
    protected StringBuilder descriptionSB;
    private Point range;
    private boolean complement;
    private boolean proteinProduct;
    private boolean checked = true;

    /**
     * Leaves descriptionSB and range null, so both must be set before any getter uses them;
     * attributes is still filled in by its field initializer.
     */
    protected Annotation() {
    }

    public Annotation(final String description, final int fromIndex, final int toIndex) {
        descriptionSB = new StringBuilder(description);
        range = new Point(fromIndex, toIndex);
        complement = false;
        proteinProduct = false;
    }

    public Annotation(final String description, final int fromIndex, final int toIndex, final boolean complement, final boolean proteinProduct) {
        descriptionSB = new StringBuilder(description);
        range = new Point(fromIndex, toIndex);
        this.complement = complement;
        this.proteinProduct = proteinProduct;
    }

    public String getDescription() {
        return descriptionSB.toString();
    }

    public StringBuilder getDescriptionSB() {
        return descriptionSB;
    }

    public Point getRange() {
        return range;
    }

    public void setRange(final Point range) {
        this.range = range;
    }

    /**
     * Writes into the current Point instead of replacing it, so a Point obtained from getRange or
     * passed to setRange(Point) changes too.
     */
    public void setRange(final int x, final int y) {
        range.x = x;
        range.y = y;
    }

    public boolean getComplement() {
        return complement;
    }

    public boolean getProteinProduct() {
        return proteinProduct;
    }

    /**
     * Clears and refills the same builder, so a StringBuilder held from getDescriptionSB stays
     * current.
     */
    public void setDescription(final String description) {
        descriptionSB.delete(0, descriptionSB.length());
        descriptionSB.append(description);
    }

    public void setComplement(final boolean complement) {
        this.complement = complement;
    }

    public void setProteinProduct(final boolean proteinProduct) {
        this.proteinProduct = proteinProduct;
    }

    public int humanReadableStart() {
        return range.x + 1;
    }

    /**
     * Forward (3,7) covers indices 3 to 6 and reads as 4 to 7. Backward (7,2) covers 7 down to 3
     * and reads as 8 to 4, hence y + 2. Equal x and y take the backward branch.
     */
    public int humanReadableEnd() {
        if (range.x < range.y) return range.y;
        else return range.y + 2;
    }

    public int getStart() {
        return range.x;
    }

    public int getEnd() {
        return range.y;
    }

    public String getLocation() {
        if (complement) return "-";
        return "+";
    }

    /**
     * Yields a half-open forward span: (3,7) stays [3,7), and backward (7,2) becomes [3,8), the
     * same five indices getLength counts.
     */
    public int normalizedStart() {
        if (range.x < range.y) return range.x;
        else return range.y + 1;
    }

    public int normalizedEnd() {
        if (range.x < range.y) return range.y;
        else return range.x + 1;
    }

    public int getLength() {
        return Math.abs(getRange().y - getRange().x);
    }

    /**
     * Builds a fresh builder and Point, so edits to the clone leave this instance intact;
     * attributes are copied entry by entry.
     */
    @Override
    public Annotation clone() {
        Annotation clonedAnnotation = new Annotation(descriptionSB.toString(), range.x, range.y, complement, proteinProduct);
        clonedAnnotation.checked = checked;
        clonedAnnotation.attributes.putAll(attributes);
        return clonedAnnotation;
    }

    /**
     * Ignores description, strand and attributes, so two different annotations over the same span
     * compare as 0 and a sorted set keeps only one of them.
     */
    @Override
    public int compareTo(final Annotation other) {
        if (normalizedStart() < other.normalizedStart()) return -1;
        else if (normalizedStart() == other.normalizedStart()) {
            if (normalizedEnd() < other.normalizedEnd()) return -1;
            else if (normalizedEnd() == other.normalizedEnd()) {
                return 0;
            } else return 1;// normalizedEnd() > other.normalizedEnd()
        } else return 1;// normalizedStart() > other.normalizedStart()
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(final boolean checked) {
        this.checked = checked;
    }

    protected HashMap<String, String> attributes = new HashMap<String, String>();

    /**
     * A missing key yields an empty string, not null.
     */
    public String getAttribute(final String key) {
        if (attributes.containsKey(key)) return attributes.get(key);
        return "";
    }

    public void addAttribute(final String key, final String value) {
        attributes.put(key, value);
    }

    /**
     * Stores Double.toString output, so 0.0001 is stored as "1.0E-4".
     */
    public void addAttribute(final String key, final double value) {
        addAttribute(key, Double.toString(value));
    }

    public Set<String> getAttributesKeys() {
        return new HashSet<String>(attributes.keySet());
    }
}
