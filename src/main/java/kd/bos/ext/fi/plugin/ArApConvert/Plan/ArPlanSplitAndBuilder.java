/*
 * Rebuilds an AR bill's collection plan through a shared PlanSplitAndBuilder set to ar_finarbill's
 * entry and total fields, without freeze state or termsdate write-back.
 */
package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 应收单按拆分方案重建收款计划
 */
public class ArPlanSplitAndBuilder {

    private static final PlanSplitAndBuilder BUILDER = new PlanSplitAndBuilder("ar_finarbill", "entry",
            "e_recamount", "recamount", "reclocalamt", false, "e_ispresent", "e_unitprice", "e_taxunitprice", false);

    public static void splitAndBuild(DynamicObject bill, DynamicObject scheme) {
        BUILDER.splitAndBuild(bill, scheme);
    }
}
