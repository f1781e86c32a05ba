// Stand-in for JavaSteam 1.8.0 (in.dragonbra:javasteam), which Maven Central does not serve: own code with
// only the members this project calls, same names and signatures, working against the Steam stand-in folder
// (in.dragonbra.javasteam.standin.SteamFolder).
package in.dragonbra.javasteam.types;

import java.util.ArrayList;
import java.util.List;

/** A tree of named string values, as Steam's product info comes. */
public class KeyValue {
    /** Returned for keys that are not there. */
    public static final KeyValue INVALID = new KeyValue(null, null);

    private final String name;
    private String value;
    private final List<KeyValue> children = new ArrayList<>();

    public KeyValue(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /** The child named {@code key} (any case), or INVALID. */
    public KeyValue get(String key) {
        for (KeyValue child : children) if (child.name.equalsIgnoreCase(key)) return child;
        return INVALID;
    }

    public List<KeyValue> getChildren() { return children; }
    public String getName() { return name; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
    public String asString() { return value; }

    public long asLong(long defaultValue) {
        try {
            return value == null ? defaultValue : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
