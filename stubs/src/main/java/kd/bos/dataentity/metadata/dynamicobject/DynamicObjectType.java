// Stand-in for the host platform's data object type (kd.bos): an entity or entry with its fields,
// looked up without regard to case. Rows live in table t_<name>.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObjectType {
    private final String name;
    private final DynamicObjectType parent;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name, DynamicObjectType parent) {
        this.name = name.toLowerCase();
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    /** The owning entity or entry; null for a main entity. */
    public DynamicObjectType getParent() {
        return parent;
    }

    public String getTableName() {
        return "t_" + name;
    }

    public DynamicProperty getProperty(String name) {
        return properties.get(name.toLowerCase());
    }

    public Collection<DynamicProperty> getProperties() {
        return properties.values();
    }

    public void addProperty(DynamicProperty p) {
        properties.put(p.getName(), p);
    }
}
