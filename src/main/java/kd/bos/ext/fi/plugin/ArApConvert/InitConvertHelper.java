/*
 * Fills a converted AR or AP bill from its organization's init row. The constructor loads that
 * row, and setInitValue copies the standard currency as the base currency, fills an empty exchange
 * rate table, sets or looks up the exchange rate and defaults the quotation. The four-argument
 * constructor also runs setInitValue and fills sourcebilltype when it is blank. The static helpers
 * do not use the init: checkExRate checks the rate against the conversion rule, and
 * getUnitRateConv with getBaseunitqty converts quantities to base units.
 */
package kd.bos.ext.fi.plugin.ArApConvert;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 按组织的应收/应付初始化（ar_init/ap_init）填充下推单据的本位币、汇率表、汇率和换算方式
 */
public class InitConvertHelper {

    /**
     * Loaded once per helper and holds only standardcurrency, exratetable and curperiod.
     */
    private final DynamicObject init;

    public InitConvertHelper(DynamicObject org, String initEntity) {
        init = BusinessDataServiceHelper.loadSingle(initEntity, "standardcurrency,exratetable,curperiod",
                new QFilter[]{new QFilter("org", QCP.equals, org.getLong("id"))});
    }

    public InitConvertHelper(DynamicObject org, String initEntity, DynamicObject bill, String srcEntityKey) {
        this(org, initEntity);
        setInitValue(org, bill);
        if (StringUtils.isBlank(bill.getString("sourcebilltype"))) {
            bill.set("sourcebilltype", srcEntityKey);
        }
    }

    public void setInitValue(DynamicObject org, DynamicObject bill) {
        DynamicObject baseCurrency = init.getDynamicObject("standardcurrency");
        bill.set("basecurrency", baseCurrency);
        if (bill.getDynamicObject("exratetable") == null) {
            bill.set("exratetable", init.getDynamicObject("exratetable"));
        }
        // The same currency always gives rate 1 and overwrites any value; a different currency
        // keeps a non-zero rate already on the bill and queries the rate table only when the rate
        // is 0.
        if (bill.getLong("currency.id") == bill.getLong("basecurrency.id")) {
            bill.set("exchangerate", BigDecimal.ONE);
        } else if (bill.getBigDecimal("exchangerate").compareTo(BigDecimal.ZERO) == 0) {
            // 取汇率表中业务日期当天或之前最近生效的汇率，没有则保持为 0
            QFilter filter = new QFilter("exratetable", QCP.equals, bill.getLong("exratetable.id"))
                    .and("orgcur", QCP.equals, bill.getLong("basecurrency.id"))
                    .and("cur", QCP.equals, bill.getLong("currency.id"))
                    .and("effectdate", "<=", bill.getDate("bizdate"));
            // Sorting by effectdate descending puts the latest rate effective on or before bizdate
            // first.
            DynamicObjectCollection rates = QueryServiceHelper.query("bd_exrate", "excval,effectdate",
                    new QFilter[]{filter}, "effectdate desc");
            if (!rates.isEmpty()) {
                bill.set("exchangerate", rates.get(0).getBigDecimal("excval"));
            }
        }
        // A blank quotation becomes '0', so PlanSplitAndBuilder multiplies by the rate; '1' would
        // make it divide instead.
        if (StringUtils.isBlank(bill.getString("quotation"))) {
            bill.set("quotation", "0");
        }
    }

    /**
     * 转换规则把源单字段或公式映射到汇率时，转换后的汇率必须大于 0
     */
    public static void checkExRate(ConvertRuleElement rule, DynamicObject bill) {
        for (FieldMapItem field : rule.getFieldMapPolicy().getFieldMaps()) {
            if (!"exchangerate".equals(field.getTargetFieldKey())) {
                continue;
            }
            // A SourceField mapping counts only when it names a source field; any other convert
            // type counts only when it has a formula.
            boolean mapped = "SourceField".equals(field.getConvertType())
                    ? !ObjectUtils.isEmpty(field.getSourceFieldKey()) : !ObjectUtils.isEmpty(field.getFormula());
            // Only mapped rates are checked, so an unmapped rate of 0 passes; a mapped rate of 0
            // or below throws, naming the bill number.
            if (mapped && bill.getBigDecimal("exchangerate").compareTo(BigDecimal.ZERO) <= 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据%s的汇率必须大于0，请检查转换规则的汇率取值。",
                        "InitConvertHelper_0", "bos-ext-fi"), bill.getString("billno")));
            }
        }
    }

    /**
     * 计量单位到基本单位的换算率：同一单位为 1；先取该物料的换算关系（bd_measureunitconv），再取不区分物料的，都没有时为 null
     */
    public static BigDecimal getUnitRateConv(Long materialId, Long measureUnitId, Long baseUnitId) {
        if (measureUnitId.equals(baseUnitId)) {
            return BigDecimal.ONE;
        }
        DynamicObject[] convs = BusinessDataServiceHelper.load("bd_measureunitconv", "material,numerator,denominator",
                new QFilter[]{new QFilter("measureunit", QCP.equals, measureUnitId).and("desmuid", QCP.equals, baseUnitId)});
        DynamicObject common = null;
        for (DynamicObject conv : convs) {
            long convMaterialId = conv.getLong("material.id");
            // A row for this exact material is used at once. A row with material id 0 applies to
            // all materials and is used only when no exact row exists; if there are several, the
            // last one wins.
            if (convMaterialId == materialId) {
                return rate(conv);
            }
            if (convMaterialId == 0) {
                common = conv;
            }
        }
        return common == null ? null : rate(common);
    }

    private static BigDecimal rate(DynamicObject conv) {
        // Divides to ten decimals, half up: numerator 1 over denominator 3 gives 0.3333333333.
        return conv.getBigDecimal("numerator").divide(conv.getBigDecimal("denominator"), 10, RoundingMode.HALF_UP);
    }

    /**
     * 基本单位数量 = 数量 * 换算率，有基本单位时按其精度四舍五入
     */
    public static BigDecimal getBaseunitqty(BigDecimal qty, BigDecimal rate, DynamicObject baseUnit) {
        BigDecimal baseQty = qty.multiply(rate);
        // For example, qty 3 at rate 0.3333333333 gives 0.9999999999, which unit precision 2
        // rounds to 1.00; without a base unit the raw product is returned.
        return baseUnit == null ? baseQty : baseQty.setScale(baseUnit.getInt("precision"), RoundingMode.HALF_UP);
    }
}
