/*
 * Rebuilds an AP bill's payment plan through a shared PlanSplitAndBuilder set to ap_finapbill's
 * detail and total fields, with freeze state set and termsdate written back.
 */
package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 应付单按拆分方案重建付款计划
 */
public class ApPlanSplitAndBuilder {

    private static final PlanSplitAndBuilder BUILDER = new PlanSplitAndBuilder("ap_finapbill", "detailentry",
            "e_pricetaxtotal", "pricetaxtotal", "pricetaxtotalbase", true, "ispresent", "price", "pricetax", true);

    public static void splitAndBuild(DynamicObject bill, DynamicObject scheme) {
        BUILDER.splitAndBuild(bill, scheme);
    }
}
