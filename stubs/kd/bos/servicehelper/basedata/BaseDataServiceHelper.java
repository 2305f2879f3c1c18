// Stand-in of the kd.bos platform (not its code): base data queries (per-org data control not modelled).
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {

    /** The rows matching the filter, as QueryServiceHelper.query gives them; orgId is ignored. */
    public static DynamicObjectCollection queryBaseData(String entityName, Long orgId, QFilter filter,
            String selectFields) {
        return QueryServiceHelper.query(entityName, selectFields, filter.toArray());
    }
}
