/*
 * Fills tax codes and tax rates on the detail rows of payable and receivable bills, and reads
 * whether an org computes tax. setDetailEntryTaxCode gives each row that has no tax code the tax
 * code of its material. setDetailEntryTax then copies the rate of each row's tax code into the
 * row's rate field, so calling them in that order also gives the newly filled rows a rate. Both
 * methods take their field names from entryKeys, gather the distinct ids in one pass, and load
 * them in one cached batch query. Each returns early when no row has a usable id.
 */
package kd.bos.ext.fi.plugin.ArApConvert;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TaxCodeConvertHelper {

    /**
     * 组织（bos_org）是否需要计税，组织未设置时取默认值
     */
    public static boolean isNeedTax(Long orgId, boolean defaultValue) {
        // A missing org record and a null needtax value both yield defaultValue; getBoolean is
        // reached only when the field holds a value.
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
        if (org == null || org.get("needtax") == null) {
            return defaultValue;
        }
        return org.getBoolean("needtax");
    }

    /**
     * 没有税码的明细行带出物料的税码
     */
    public static void setDetailEntryTaxCode(DynamicObject bill) {
        String[] keys = entryKeys(bill);
        DynamicObjectCollection entries = bill.getDynamicObjectCollection(keys[0]);
        Set<Long> materialIds = new HashSet<>(entries.size());
        for (DynamicObject entry : entries) {
            // An id of 0 means the row has no material, so those rows and rows that already have a
            // code send nothing to the query.
            if (entry.getDynamicObject(keys[3]) == null && entry.getLong(keys[1] + ".id") != 0) {
                materialIds.add(entry.getLong(keys[1] + ".id"));
            }
        }
        if (materialIds.isEmpty()) {
            return;
        }
        // Only the taxcode field is loaded, and the result map is keyed by material id.
        Map<Object, DynamicObject> materials = BusinessDataServiceHelper.loadFromCache("bd_material", "taxcode",
                new QFilter[]{new QFilter("id", QCP.in, materialIds)});
        for (DynamicObject entry : entries) {
            DynamicObject material = materials.get(entry.getLong(keys[1] + ".id"));
            // The null check is repeated so an existing code is never overwritten; a material that
            // was not found leaves the row unchanged.
            if (entry.getDynamicObject(keys[3]) == null && material != null) {
                entry.set(keys[3], material.getDynamicObject("taxcode"));
            }
        }
    }

    /**
     * 有税码的明细行取税码（bd_taxcode）的税率
     */
    public static void setDetailEntryTax(DynamicObject bill) {
        String[] keys = entryKeys(bill);
        DynamicObjectCollection entries = bill.getDynamicObjectCollection(keys[0]);
        Set<Long> taxCodeIds = new HashSet<>(entries.size());
        for (DynamicObject entry : entries) {
            // Rows whose code came from setDetailEntryTaxCode are included here.
            if (entry.getLong(keys[3] + ".id") != 0) {
                taxCodeIds.add(entry.getLong(keys[3] + ".id"));
            }
        }
        if (taxCodeIds.isEmpty()) {
            return;
        }
        Map<Object, DynamicObject> taxCodes = BusinessDataServiceHelper.loadFromCache("bd_taxcode", "taxrate",
                new QFilter[]{new QFilter("id", QCP.in, taxCodeIds)});
        for (DynamicObject entry : entries) {
            DynamicObject taxCode = taxCodes.get(entry.getLong(keys[3] + ".id"));
            if (taxCode != null) {
                // The rate is overwritten whenever the code is found, even if the row already had
                // a rate.
                entry.set(keys[2], taxCode.getBigDecimal("taxrate"));
            }
        }
    }

    /** 分录、物料、税率、税码的字段名：应付单用 detailentry，应收单用 entry */
    private static String[] entryKeys(DynamicObject bill) {
        // Index 0 is the entry collection, 1 the material, 2 the rate and 3 the code; both setters
        // depend on this order.
        if ("ap_finapbill".equals(bill.getDataEntityType().getName())) {
            return new String[]{"detailentry", "material", "taxrate", "taxcode"};
        }
        return new String[]{"entry", "e_material", "e_taxrate", "e_taxcode"};
    }
}
