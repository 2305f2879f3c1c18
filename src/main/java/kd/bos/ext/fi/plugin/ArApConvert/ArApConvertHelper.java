/*
 * Decides whether a supplier or customer has a business partner by reloading it from cache and
 * checking its bizpartner field; any other entity type gives false.
 */
package kd.bos.ext.fi.plugin.ArApConvert;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ArApConvertHelper {

    /**
     * 往来户（供应商或客户）是否关联了业务伙伴，其他类型的往来户返回 false
     * @param asstact 往来户
     */
    public static boolean isBizPartner(DynamicObject asstact) {
        String type = asstact.getDataEntityType().getName();
        if (!"bd_supplier".equals(type) && !"bd_customer".equals(type)) {
            return false;
        }
        // A row missing from the cache, or an empty bizpartner field, gives false.
        DynamicObject row = BusinessDataServiceHelper.loadSingleFromCache(asstact.getPkValue(), type);
        return row != null && !ObjectUtils.isEmpty(row.get("bizpartner"));
    }
}
