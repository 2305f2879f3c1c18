// Stand-in of the kd.bos platform (not its code): the type of a row; any property may be set.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicObjectType {
    private final String name;
    private final boolean primaryKey;

    public DynamicObjectType(String name) {
        this(name, true);
    }

    /** Without a primary key (query result rows) getPkValue() is null. */
    public DynamicObjectType(String name, boolean primaryKey) {
        this.name = name;
        this.primaryKey = primaryKey;
    }

    public String getName() {
        return name;
    }

    public boolean hasPrimaryKey() {
        return primaryKey;
    }
}
