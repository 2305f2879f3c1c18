// Stand-in of the kd.bos platform (not its code): an entry property of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryProp {
    private final DynamicObjectType itemType;

    public EntryProp(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    /** The entry's row type, the same instance each time. */
    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }
}
