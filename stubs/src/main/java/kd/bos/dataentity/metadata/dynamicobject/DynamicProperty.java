// Stand-in for the host platform's entity property (kd.bos): a field's name, its type, the entity it
// references and, where the field lives apart, the table that holds it.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicProperty {
    private final String name;
    private final String kind;
    private final String refEntity;
    private final String table;

    public DynamicProperty(String name, String kind, String refEntity, String table) {
        this.name = name.toLowerCase();
        this.kind = kind;
        this.refEntity = refEntity;
        this.table = table;
    }

    public String getName() {
        return name;
    }

    /** text, long, int, decimal, boolean, date, ref or entry. */
    public String getKind() {
        return kind;
    }

    public String getRefEntity() {
        return refEntity;
    }

    /** The table that holds the column, or null for the owner's own table. */
    public String getTable() {
        return table;
    }

    public String getColumn() {
        return "f" + name;
    }
}
