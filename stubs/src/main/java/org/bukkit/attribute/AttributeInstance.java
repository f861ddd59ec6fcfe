// Stand-in for the Bukkit API, not the real thing: only what EpicSafePvp and the stand-in server call.
package org.bukkit.attribute;

public final class AttributeInstance {
    private final Attribute attribute;
    private double value;

    public AttributeInstance(Attribute attribute, double value) {
        this.attribute = attribute;
        this.value = value;
    }

    public Attribute getAttribute() { return attribute; }
    public double getValue() { return value; }
    public void setBaseValue(double value) { this.value = value; }
}
