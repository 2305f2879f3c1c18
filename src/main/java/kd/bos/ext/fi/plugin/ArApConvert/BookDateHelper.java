/*
 * Sets each bill's bookdate to its bizdate, moved forward to the start of the organization's
 * current period when bizdate is earlier; the init row is queried once per organization.
 */
package kd.bos.ext.fi.plugin.ArApConvert;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BookDateHelper {

    /**
     * 设置记账日期：取业务日期，业务日期早于组织当前期间的开始日期时取该开始日期
     * @param bills 单据
     * @param isAr true 取应收初始化（ar_init），false 取应付初始化（ap_init）
     */
    public static void setBookDate(DynamicObject[] bills, boolean isAr) {
        String initEntity = isAr ? "ar_init" : "ap_init";
        Map<Long, Date> beginDates = new HashMap<>(8);
        for (DynamicObject bill : bills) {
            Long orgId = bill.getLong("org.id");
            // This checks containsKey rather than testing for null, so an organization without an
            // init row caches null and is not queried again.
            if (!beginDates.containsKey(orgId)) {
                DynamicObject init = BusinessDataServiceHelper.loadSingle(initEntity, "curperiod",
                        new QFilter[]{new QFilter("org", QCP.equals, orgId)});
                beginDates.put(orgId, init == null ? null : init.getDate("curperiod.begindate"));
            }
            Date beginDate = beginDates.get(orgId);
            Date bizDate = bill.getDate("bizdate");
            // A bizdate after the period start keeps bizdate, and a bizdate before it gives the
            // start; a missing date on either side keeps bizdate, even when bizdate is null.
            if (bizDate != null && beginDate != null && bizDate.before(beginDate)) {
                bill.set("bookdate", beginDate);
            } else {
                bill.set("bookdate", bizDate);
            }
        }
    }
}
