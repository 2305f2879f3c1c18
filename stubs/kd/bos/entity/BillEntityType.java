// Stand-in of the kd.bos platform (not its code): the type of an entity, with its entries.
package kd.bos.entity;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class BillEntityType extends DynamicObjectType {
    private final Map<String, EntryProp> entries = new ConcurrentHashMap<>();
    private String extendName;

    public BillEntityType(String name) {
        super(name);
    }

    public String getExtendName() {
        return extendName != null ? extendName : getName();
    }

    public void setExtendName(String extendName) {
        this.extendName = extendName;
    }

    /** The entry of that name, whose row type is named after the entry. */
    public EntryProp findProperty(String entryName) {
        return entries.computeIfAbsent(entryName.toLowerCase(Locale.ROOT),
                key -> new EntryProp(new DynamicObjectType(key)));
    }
}
