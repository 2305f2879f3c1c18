/*
 * Fills in receivable finance bills produced by a bill conversion, after the conversion rule has
 * mapped their fields. afterConvert walks each target bill and settles its receiving org, partner
 * flag, org-level initial values, due date and tax codes. It caches lookups by org or partner id
 * so that each is resolved once per call. calculateAmt reprices every detail entry with a price
 * calculator chosen from the bill's tax and price-total settings, sums the entry figures into the
 * header, and builds the payment plan from either a matched split scheme or computed plan rows.
 * updateFinBillPlanEntity writes those rows, moves rounding leftovers onto the last row and may
 * fill the header due date; book dates are set for the whole batch last.
 */
package kd.bos.ext.fi.plugin.ArApConvert;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildDrawFilterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.plugin.ArApConvert.Plan.ArPlanSplitAndBuilder;
import kd.bos.ext.fi.plugin.ArApConvert.Plan.FinPlanRowService;
import kd.bos.ext.fi.plugin.ArApConvert.Plan.PlanRow;
import kd.bos.ext.fi.plugin.ArApConvert.Plan.PlanSplitSchemeServiceHelper;
import kd.bos.ext.fi.util.price.IPriceCalculate;
import kd.bos.ext.fi.util.price.PriceLocalCalculator;
import kd.bos.ext.fi.util.price.PriceTaxTotalCalculator;
import kd.bos.ext.fi.util.price.PriceTotalCalculator;
import kd.bos.ext.fi.util.price.TaxUnitPriceCalculator;
import kd.bos.ext.fi.util.price.UnitPriceCalculator;
import kd.bos.orm.query.QFilter;

public class BillToFinArConvertPlugin extends AbstractConvertPlugIn {


    /**
     * 生成单据时组件的变量初始化
     * @param e
     */
    @Override
    public void initVariable(InitVariableEventArgs e) {
    }


    /**
     * 转换完成后操作
     * @param e 单据转换事件对象
     */
    @Override
    public void afterConvert(AfterConvertEventArgs e) {

        // The source entity key is kept for calculateAmt, where the amount-driven calculation
        // applies only to bills converted from "ar_busbill".
        BillEntityType billEntityType = getSrcMainType();
        String srcEntityKey = billEntityType.getExtendName();

        ExtendedDataEntitySet finArBillSet = e.getTargetExtDataEntitySet();
        // Only target entities under the "ar_finarbill" key are processed. The set collects their
        // bills so that book dates can be set on all of them in one call at the end.
        ExtendedDataEntity[] finArBillEntities = finArBillSet.FindByEntityKey("ar_finarbill");

        Set<DynamicObject> finArBills = new HashSet<DynamicObject>(finArBillEntities.length);

        // Caches the partner flag per contra-party id, so a party shared by several bills is
        // checked only once per conversion.
        Map<Long,Boolean> bizPartner = new HashMap<>(2);
        //到期日映射未指定取值时为true
        boolean dueDateIsNull = judgeAssginDueDate();
        //按组织缓存是否需要计税
        Map<Long,Boolean> needTaxMap = new HashMap<>(8);
        //初始化
        Map<Long, InitConvertHelper> initMap = new HashMap<>(8);
        // Split schemes are loaded only once, for the org of the first bill that has an org. The
        // same array is then reused for every later bill in this call.
        DynamicObject[] needMatchSplitSchemes = new DynamicObject[0];
        boolean isNeedLoadSplitScheme = true;
        for (ExtendedDataEntity finArBillEntity : finArBillEntities) {
            DynamicObject finArBill = finArBillEntity.getDataEntity();
            finArBills.add(finArBill);
            // An unmapped due date holds only the rule's default, so it is wiped here and filled
            // again below from today's date, the plan rows or the header check.
            if(dueDateIsNull){
                //清除转换规则给的默认值
                finArBill.set("duedate",null);
            }
            DynamicObject org = finArBill.getDynamicObject("org");
            DynamicObject recorg = finArBill.getDynamicObject("recorg");

            // The receiving org keeps its value only when it has the fisbankroll flag; otherwise
            // it falls back to the bill's org. The next check clears it unless that org has the
            // flag too, so the field ends as a flagged org or null.
            if(ObjectUtils.isEmpty(recorg) || !recorg.getBoolean("fisbankroll")){
                finArBill.set("recorg",org);
                recorg = org;
            }
            if(!ObjectUtils.isEmpty(recorg) && !recorg.getBoolean("fisbankroll")){
                finArBill.set("recorg",null);
            }
            // All later steps need the org id, so a bill without an org gets only the due-date and
            // receiving-org handling above.
            if (!ObjectUtils.isEmpty(org)) {
                Long orgId=org.getLong("id");
                if (isNeedLoadSplitScheme) {
                    needMatchSplitSchemes = PlanSplitSchemeServiceHelper.getMatchSchemes("ar_finarbill",orgId);
                    isNeedLoadSplitScheme = false;
                }

                // relationpay comes from the cache or from ArApConvertHelper.isBizPartner, and the
                // answer is stored under the party id for later bills.
                DynamicObject asstact = finArBill.getDynamicObject("asstact");
                Long asstactId=asstact.getLong("id");
                Boolean isBizPartner= bizPartner.get(asstactId);
                if (isBizPartner==null){
                    isBizPartner=ArApConvertHelper.isBizPartner(asstact);
                    bizPartner.put(asstactId,isBizPartner);
                }
                finArBill.set("relationpay",isBizPartner);

                //按组织初始化单据字段
                InitConvertHelper init = initMap.get(orgId);
                // One InitConvertHelper is built per org with the "ar_init" key and reused for
                // every later bill of the same org.
                if (init == null) {
                    init = new InitConvertHelper(org, "ar_init");
                    initMap.put(orgId, init);
                }
                // The exchange-rate check runs with the current conversion rule before the org's
                // initial values are applied to the bill.
                InitConvertHelper.checkExRate(getRule(),finArBill);
                init.setInitValue(org, finArBill);
                // With no due date and no payment condition, today's date is used. The plan step
                // only fills an empty due date, so a date set here wins over the latest plan due
                // date.
                if (finArBill.getDate("duedate") == null && finArBill.getDynamicObject("paycond") == null ) {
                    finArBill.set("duedate", new Date());
                }


                boolean needTax = false;
                // Whether the org must compute tax is cached per org id; a miss asks
                // TaxCodeConvertHelper.isNeedTax with false as its second argument.
                Boolean isNeedTax = needTaxMap.get(orgId);
                if(isNeedTax != null){
                    needTax = isNeedTax;
                }else{
                    needTax = TaxCodeConvertHelper.isNeedTax(orgId, false);
                    needTaxMap.put(org.getLong("id"), needTax);
                }

                // Detail tax codes are set before the first amount pass. The tax fields are set
                // after that pass, and a second pass then recomputes the amounts with them.
                if(needTax){
                    //明细带出税码
                    TaxCodeConvertHelper.setDetailEntryTaxCode(finArBill);
                }

                // First pass: reprices the entries, writes the header totals and rebuilds the
                // payment plan. The plan step may also set the header due date.
                this.calculateAmt(srcEntityKey, finArBill, needMatchSplitSchemes);
                if(needTax){
                    TaxCodeConvertHelper.setDetailEntryTax(finArBill);
                    //重置到期日
                    if(dueDateIsNull){
                        finArBill.set("duedate",null);
                    }
                    if (finArBill.getDate("duedate") == null && finArBill.getDynamicObject("paycond") == null ) {
                        finArBill.set("duedate", new Date());
                    }
                    // Second pass over the same bill with the entry tax values just set. On the
                    // path with no split scheme the plan entries are cleared before rebuilding, so
                    // first-pass rows do not remain.
                    this.calculateAmt(srcEntityKey, finArBill, needMatchSplitSchemes);
                }
            }
        }

        // Runs once, after every bill in the batch has been completed.
        BookDateHelper.setBookDate(finArBills.toArray(new DynamicObject[0]),true);
    }

    private void chechOrgEnable(DynamicObject org,Map<Object,DynamicObject> orgs){
        Long orgPk = org.getLong("id");
        DynamicObject orgInfo = orgs.get(orgPk);
        if(ObjectUtils.isEmpty(orgInfo)){
            return;
        }
        boolean isEnable= orgInfo.getBoolean("enable");
        if(!isEnable){
            throw new KDBizException(String.format(ResManager.loadKDString("组织：%1$s已被禁用，请到业务单元启用后再试。","BillToFinArConvertPlugin_0","bos-ext-fi",new Object[0]),org.getLocaleString("name").getLocaleValue()));
        }
    }

    /**
     * @param srcEntityKey      源单实体标识
     * @param finArBill         目标单
     * @param needMatchSchemes  需要进行匹配的所有拆分方案
     */
    private void calculateAmt(String srcEntityKey, DynamicObject finArBill, DynamicObject[] needMatchSchemes) {

        // An amount-based payment property, together with an "ar_busbill" source, switches entries
        // to calculators driven by stored totals instead of unit prices.
        Boolean isbasedonamt = finArBill.getBoolean("payproperty.isbasedonamt");
        DynamicObject bascur = finArBill.getDynamicObject("basecurrency");
        // Local amounts round to the base currency precision, and bill amounts round to the bill
        // currency precision.
        int baseprecision = bascur.getInt("amtprecision");
        int precision = finArBill.getInt("currency.amtprecision");

        // Header accumulators. Each priced entry adds its computed values; gift rows, which skip
        // the pricing below, add nothing.
        BigDecimal recAmount = BigDecimal.ZERO;
        BigDecimal localamt = BigDecimal.ZERO;
        BigDecimal reclocalamt = BigDecimal.ZERO;
        BigDecimal unsettlelocalamt = BigDecimal.ZERO;

        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal taxLocAmt = BigDecimal.ZERO;

        BigDecimal unVerifyAmount = BigDecimal.ZERO;
        BigDecimal unSettleAmount = BigDecimal.ZERO;

        BigDecimal adjustamt = BigDecimal.ZERO;
        BigDecimal adjustamtlocal = BigDecimal.ZERO;

        DynamicObjectCollection entries = finArBill.getDynamicObjectCollection("entry");

        boolean includeTax = finArBill.getBoolean("isincludetax");

        //取价税合计定义
        boolean ispricetotal = finArBill.getBoolean("ispricetotal");

        String quotation = finArBill.getString("quotation");
        BigDecimal exchangeRate = finArBill.getBigDecimal("exchangerate");
        // A zero exchange rate forces quotation "0". In the plan step "0" means local = plan
        // amount × rate, so a zero rate yields zero there instead of a division by zero.
        if (exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
            quotation = "0";
        }

        boolean srcBillIsBusAr = "ar_busbill".equals(srcEntityKey);
        for (DynamicObject entry : entries) {

            //赠品处理
            boolean isPresent = entry.getBoolean("e_ispresent");
            BigDecimal price = entry.getBigDecimal("e_unitprice");
            BigDecimal priceTax = entry.getBigDecimal("e_taxunitprice");
            // Gift rows on a price-total bill that still carry a unit price get only their
            // quantity fields filled. They keep their mapped amounts and stay out of the header
            // totals.
            if(ispricetotal && isPresent && (BigDecimal.ZERO.compareTo(price)!= 0 || BigDecimal.ZERO.compareTo(priceTax)!= 0)){
                BigDecimal quantity = entry.getBigDecimal("e_quantity");
                if(quantity == null){
                    quantity = BigDecimal.ZERO;
                }

                BigDecimal covertRate = entry.getBigDecimal("e_unitcoefficient");

                // The measure-to-base unit rate comes from InitConvertHelper.getUnitRateConv. It
                // falls back to one when there is no material or no rate is found, and a missing
                // measure unit is taken as the base unit.
                DynamicObject material = entry.getDynamicObject("e_material");
                DynamicObject measureUnit = entry.getDynamicObject("e_measureunit");
                DynamicObject baseUnit = null;
                if(!ObjectUtils.isEmpty(material)){
                    baseUnit = material.getDynamicObject("baseunit");
                    entry.set("e_baseunit", baseUnit);
                    if(measureUnit == null){
                        measureUnit = baseUnit;
                    }
                    covertRate = InitConvertHelper.getUnitRateConv(material.getLong("id"), measureUnit.getLong("id"), baseUnit.getLong("id"));
                    covertRate = covertRate == null?BigDecimal.ONE:covertRate;
                }else{
                    covertRate = BigDecimal.ONE;
                }
                BigDecimal e_unitcoefficient = entry.getBigDecimal("e_unitcoefficient");
                // In this gift branch an existing non-zero coefficient is kept; only an empty or
                // zero coefficient is replaced.
                if(e_unitcoefficient == null || e_unitcoefficient.compareTo(BigDecimal.ZERO) == 0){
                    entry.set("e_unitcoefficient", covertRate);
                }

                BigDecimal e_baseunitqty = entry.getBigDecimal("e_baseunitqty");
                // The base quantity is derived from quantity and rate only when it is empty or
                // zero, so a mapped value survives.
                if(e_baseunitqty == null || e_baseunitqty.compareTo(BigDecimal.ZERO) == 0){
                    e_baseunitqty = InitConvertHelper.getBaseunitqty(quantity,covertRate,baseUnit);
                    entry.set("e_baseunitqty", e_baseunitqty);
                }

                // The open quantities (unconfirmed, unverified, uninvoiced) all start at the full
                // entry quantity.
                entry.set("e_unconfirmqty", quantity);
                entry.set("e_unconfirmbaseqty", e_baseunitqty);
                entry.set("e_unverifyqty", quantity);
                entry.set("e_uninvoicedqty", quantity);


                BigDecimal e_unverifybaseqty = entry.getBigDecimal("e_unverifybaseqty");
                if(e_unverifybaseqty == null || e_unverifybaseqty.compareTo(BigDecimal.ZERO) == 0 ){
                    // Derived from the unverified quantity just set, which equals the entry
                    // quantity, and only when no non-zero value is present.
                    entry.set("e_unverifybaseqty", InitConvertHelper.getBaseunitqty(entry.getBigDecimal("e_unverifyqty"),covertRate,baseUnit));
                }
                continue;
            }
            PriceLocalCalculator localCalculator = null;
            IPriceCalculate calculator = null;
            BigDecimal e_recAmount;
            BigDecimal e_localamt;
            BigDecimal e_reclocalamt;
            BigDecimal e_amount;
            BigDecimal e_tax;
            BigDecimal e_taxLoc;
            BigDecimal e_unVerifyAmount;
            BigDecimal e_unSettleAmount;

            BigDecimal qty = entry.getBigDecimal("e_quantity");
            BigDecimal taxRate = entry.getBigDecimal("e_taxrate");
            String discountMode = entry.getString("e_discountmode");
            BigDecimal discountRate = entry.getBigDecimal("e_discountrate");
            BigDecimal eAdjustamount = entry.getBigDecimal("e_adjustamount");
            BigDecimal discountAmt = entry.getBigDecimal("e_discountamount");
            // Amount-driven path: the stored entry totals are the calculator input, and unit
            // prices are derived from them.
            if(isbasedonamt != null && isbasedonamt && srcBillIsBusAr){
                // A per-unit discount becomes a percentage of the tax-inclusive or tax-exclusive
                // unit price, rounded half up to four places. Example: 2 off a tax-inclusive price
                // of 50 gives 2 × 100 / 50 = 4.0000, and a negative result is turned positive.
                if("PERUNIT".equals(discountMode)){
                    //单价折扣转为折扣率
                    discountMode = "PERCENT";
                    entry.set("e_discountmode",discountMode);
                    if(includeTax){
                        discountRate = discountRate.multiply(new BigDecimal(100)).divide(entry.getBigDecimal("e_taxunitprice"), 4, RoundingMode.HALF_UP);
                    }else{
                        // Tax-exclusive: a percentage of the unit price without tax.
                        discountRate = discountRate.multiply(new BigDecimal(100)).divide(entry.getBigDecimal("e_unitprice"), 4, RoundingMode.HALF_UP);
                    }
                    if(BigDecimal.ZERO.compareTo(discountRate) > 0){
                        discountRate = discountRate.negate();
                    }
                    entry.set("e_discountrate",discountRate);
                }

                // With tax included, the tax-inclusive total e_recamount is the input; otherwise
                // the tax-exclusive e_amount is used.
                if(includeTax){
                    //按金额控制进度自行计算单价等
                    BigDecimal e_pricetaxtotal = entry.getBigDecimal("e_recamount");
                    calculator = new PriceTaxTotalCalculator(qty, e_pricetaxtotal, taxRate, discountMode,
                            discountRate, precision, eAdjustamount, includeTax,discountAmt);

                }else{
                    //按金额控制进度自行计算单价等
                    BigDecimal entryAmount = entry.getBigDecimal("e_amount");
                    calculator = new PriceTotalCalculator(qty, entryAmount, taxRate, discountMode,
                            discountRate, precision, eAdjustamount, discountAmt);
                }


            }else{
                // The two flags pick a calculator driven by the tax-inclusive unit price, the unit
                // price, the tax-exclusive total or the tax-inclusive total. The four branches
                // cover every combination, so a calculator is always set.
                if(includeTax && !ispricetotal){
                    BigDecimal taxUnitPrice = entry.getBigDecimal("e_taxunitprice");
                    calculator = new TaxUnitPriceCalculator(qty, taxUnitPrice, taxRate, discountMode, discountRate, precision, eAdjustamount, discountAmt);
                }else if(!includeTax && !ispricetotal){
                    BigDecimal unitPrice = entry.getBigDecimal("e_unitprice");
                    calculator = new UnitPriceCalculator(qty, unitPrice, taxRate, discountMode, discountRate, precision, eAdjustamount, discountAmt);
                }else if(!includeTax && ispricetotal){
                    BigDecimal entryAmount = entry.getBigDecimal("e_amount");
                    calculator = new PriceTotalCalculator(qty, entryAmount, taxRate, discountMode, discountRate, precision, eAdjustamount, discountAmt);
                }else if(includeTax && ispricetotal){
                    BigDecimal entryRecamount = entry.getBigDecimal("e_recamount");
                    calculator = new PriceTaxTotalCalculator(qty, entryRecamount, taxRate, discountMode, discountRate, precision, eAdjustamount, discountAmt);
                }
            }
            // Wraps the entry calculator with the rate, base precision and quotation. After
            // calculate() its getters supply both the bill-currency and the local values used
            // below.
            localCalculator = new PriceLocalCalculator(calculator,exchangeRate,baseprecision,quotation);
            localCalculator.calculate();

            e_recAmount = localCalculator.getPricetaxtotal();
            e_localamt = localCalculator.getAmountlocal();
            e_reclocalamt = localCalculator.getPricetaxtotallocal();
            e_amount = localCalculator.getAmount();
            e_tax = localCalculator.getTax();
            e_taxLoc = localCalculator.getTaxlocal();
            // The unverified amount follows the tax-exclusive amount, and the unsettled amount
            // follows the tax-inclusive total.
            e_unVerifyAmount = localCalculator.getAmount();
            e_unSettleAmount = localCalculator.getPricetaxtotal();


            recAmount = recAmount.add(e_recAmount);
            localamt = localamt.add(e_localamt);
            reclocalamt = reclocalamt.add(e_reclocalamt);
            unsettlelocalamt = unsettlelocalamt.add(e_reclocalamt);

            amount = amount.add(e_amount);
            tax = tax.add(e_tax);
            taxLocAmt = taxLocAmt.add(e_taxLoc);

            unVerifyAmount = unVerifyAmount.add(e_unVerifyAmount);
            unSettleAmount = unSettleAmount.add(e_unSettleAmount);

            adjustamt = adjustamt.add(localCalculator.getAdjustamt());
            adjustamtlocal = adjustamtlocal.add(localCalculator.getAdjustamtlocal());

            BigDecimal quantity = entry.getBigDecimal("e_quantity");
            if(quantity == null){
                quantity = BigDecimal.ZERO;
            }

            // The unit handling repeats the gift-row logic, with the same fallbacks to a rate of
            // one and to the base unit.
            BigDecimal covertRate = entry.getBigDecimal("e_unitcoefficient");

            DynamicObject material = entry.getDynamicObject("e_material");
            DynamicObject measureUnit = entry.getDynamicObject("e_measureunit");
            DynamicObject baseUnit = null;
            if(!ObjectUtils.isEmpty(material)){
                baseUnit = material.getDynamicObject("baseunit");
                entry.set("e_baseunit", baseUnit);
                if(measureUnit == null){
                    measureUnit = baseUnit;
                }
                covertRate = InitConvertHelper.getUnitRateConv(material.getLong("id"), measureUnit.getLong("id"), baseUnit.getLong("id"));
                covertRate = covertRate == null?BigDecimal.ONE:covertRate;
            }else{
                covertRate = BigDecimal.ONE;
            }
            BigDecimal e_unitcoefficient = entry.getBigDecimal("e_unitcoefficient");
            // Unlike the gift branch, the coefficient is overwritten with the computed rate even
            // when the entry already has one.
            entry.set("e_unitcoefficient", covertRate);

            BigDecimal e_baseunitqty = entry.getBigDecimal("e_baseunitqty");
            if(e_baseunitqty == null || e_baseunitqty.compareTo(BigDecimal.ZERO) == 0){
                e_baseunitqty = InitConvertHelper.getBaseunitqty(quantity,covertRate,baseUnit);
                entry.set("e_baseunitqty", e_baseunitqty);
            }

            // Prices and amounts are written back from the calculator. Open-item amounts start at
            // the full values: unverified and unconfirmed take the tax-exclusive amount, while
            // unlock, unsettled and uninvoiced take the tax-inclusive total.
            entry.set("e_taxunitprice", localCalculator.getTaxunitprice());
            entry.set("e_actunitprice", localCalculator.getActunitprice());
            entry.set("e_acttaxunitprice", localCalculator.getActtaxunitprice());

            entry.set("e_amount", e_amount);

            entry.set("e_localamt", localCalculator.getAmountlocal());
            entry.set("e_tax", localCalculator.getTax());
            entry.set("e_taxlocalamt", localCalculator.getTaxlocal());
            entry.set("e_discountamount", localCalculator.getDiscountamount());
            entry.set("e_recamount", e_recAmount);
            entry.set("e_reclocalamt", e_reclocalamt);
            entry.set("e_unverifyamt", e_amount);
            entry.set("e_unlockamt", e_recAmount);
            entry.set("e_unsettleamt", e_recAmount);
            entry.set("e_unsettlelocalamt", e_reclocalamt);

            entry.set("e_unitprice", localCalculator.getUnitprice());
            entry.set("e_unconfirmamt", e_amount);
            entry.set("e_unconfirmqty", quantity);

            entry.set("e_unconfirmbaseqty", e_baseunitqty);
            entry.set("e_discountlocalamt", localCalculator.getDiscountamountlocal());
            entry.set("e_unverifyqty", quantity);
            entry.set("e_uninvoicedamt", e_recAmount);
            entry.set("e_uninvoicedlocalamt", e_reclocalamt);

            entry.set("e_uninvoicedqty", quantity);
            entry.set("e_adjustamount", localCalculator.getAdjustamt());
            entry.set("e_adjustlocalamt", localCalculator.getAdjustamtlocal());

            BigDecimal e_unverifybaseqty = entry.getBigDecimal("e_unverifybaseqty");
            if(e_unverifybaseqty == null || e_unverifybaseqty.compareTo(BigDecimal.ZERO) == 0 ){
                entry.set("e_unverifybaseqty", InitConvertHelper.getBaseunitqty(entry.getBigDecimal("e_unverifyqty"),covertRate,baseUnit));
            }
        }

        // Header totals are the entry sums. The unsettled and uninvoiced header amounts start
        // equal to the full receivable amounts.
        finArBill.set("recamount", recAmount);
        finArBill.set("reclocalamt", reclocalamt);
        finArBill.set("amount", amount);
        finArBill.set("localamt", localamt);
        finArBill.set("tax", tax);
        finArBill.set("taxlocamt", taxLocAmt);
        finArBill.set("unverifyamount", unVerifyAmount);
        finArBill.set("unsettleamount", unSettleAmount);
        finArBill.set("unsettlelocalamt", reclocalamt);
        finArBill.set("adjustamount", adjustamt);
        finArBill.set("adjustlocalamt", adjustamtlocal);
        finArBill.set("uninvoicedamt", recAmount);
        finArBill.set("uninvoicedlocalamt", reclocalamt);

        // One scheme is picked from the preloaded list. A match is stored on the bill and the
        // split builder makes the plan; otherwise plan rows are computed from the bill and written
        // with the same precisions and quotation used for the entries.
        DynamicObject matchSplitScheme = PlanSplitSchemeServiceHelper.matchSingleScheme(finArBill, needMatchSchemes);
        if (matchSplitScheme != null) {
            finArBill.set("splitscheme", matchSplitScheme);
            //拆分统计
            ArPlanSplitAndBuilder.splitAndBuild(finArBill, matchSplitScheme);
        } else {
            FinPlanRowService planRowService = new FinPlanRowService();
            List<PlanRow> planList = planRowService.calculatePlanRows(finArBill);
            this.updateFinBillPlanEntity(planList, finArBill, baseprecision, precision, quotation);
        }

    }

    /**
     * Replaces the plan entries with one row per plan row, in order, with seq starting at 1. Each
     * row is rounded to the bill precision and converted to local currency, and the last row
     * absorbs the gap to the header recamount and reclocalamt. Example: 100.00 split in three
     * gives 33.33, 33.33 and then 33.33 + 0.01 = 33.34.
     */
    private void updateFinBillPlanEntity(List<PlanRow> planRows, DynamicObject finArBill,
                                         int baseprecision, int amtprecision, String quotation) {

        Date planMaxDuedate = null;
        DynamicObject settlementType = finArBill.getDynamicObject("settlementtype");
        BigDecimal amt = BigDecimal.ZERO;
        BigDecimal amtLoc = BigDecimal.ZERO;
        BigDecimal rate = finArBill.getBigDecimal("exchangerate");

        DynamicObjectCollection planEntries = finArBill.getDynamicObjectCollection("planentity");
        // Existing rows are cleared first, so repeated calls for the same bill do not stack rows.
        planEntries.clear();
        for (int i = 0; i < planRows.size(); i++) {
            // Each iteration builds a new row of the planentity item type taken from cached
            // metadata.
            EntryProp prop = (EntryProp) EntityMetadataCache.getDataEntityType("ar_finarbill").findProperty("planentity");
            DynamicObjectType dt = prop.getDynamicCollectionItemPropertyType();
            DynamicObject planEntry = new DynamicObject(dt);

            PlanRow planRow = planRows.get(i);
            Date palnDuedate = planRow.getDueDate();
            BigDecimal planAmt = planRow.getPlanAmt().setScale(amtprecision, RoundingMode.HALF_UP);
            BigDecimal planAmtLoc = BigDecimal.ZERO;
            // Quotation "0" multiplies by the rate; any other value divides by it, rounding half
            // up to base precision. Example: 100 at rate 7 gives 700.00 with "0" and 14.29
            // otherwise.
            if ("0".equals(quotation)) {
                planAmtLoc = planAmt.multiply(rate).setScale(baseprecision, RoundingMode.HALF_UP);
            } else {
                planAmtLoc = planAmt.divide(rate, baseprecision, RoundingMode.HALF_UP);
            }
            amt = amt.add(planAmt.setScale(amtprecision, RoundingMode.HALF_UP));
            amtLoc = amtLoc.add(planAmtLoc.setScale(baseprecision, RoundingMode.HALF_UP));

            // On the last row, amt and amtLoc already include this row. Shifting this row by the
            // difference makes the row sums equal the header totals exactly.
            if (i == planRows.size() - 1) {
                BigDecimal pricetaxtotal = finArBill.getBigDecimal("recamount");
                BigDecimal planpricetaxloc = finArBill.getBigDecimal("reclocalamt");

                if (amt.compareTo(pricetaxtotal) > 0) {
                    BigDecimal price = amt.subtract(pricetaxtotal);
                    planAmt = planAmt.subtract(price);
                } else if (amt.compareTo(pricetaxtotal) < 0) {
                    BigDecimal price = pricetaxtotal.subtract(amt);
                    planAmt = planAmt.add(price);
                }

                if (amtLoc.compareTo(planpricetaxloc) > 0) {
                    BigDecimal priceLoc = amtLoc.subtract(planpricetaxloc);
                    planAmtLoc = planAmtLoc.subtract(priceLoc);
                } else if (amtLoc.compareTo(planpricetaxloc) < 0) {
                    BigDecimal priceLoc = planpricetaxloc.subtract(amtLoc);
                    planAmtLoc = planAmtLoc.add(priceLoc);
                }

            }


            // The unlock and unsettled amounts of a new row start at its full plan amount.
            planEntry.set("seq", i + 1);
            planEntry.set("planpricetax", planAmt);
            planEntry.set("unplanlockamt", planAmt);
            planEntry.set("unplansettleamt", planAmt);
            planEntry.set("planpricetaxloc", planAmtLoc);
            planEntry.set("unplansettlelocamt", planAmtLoc);
            planEntry.set("planduedate", palnDuedate);
            planEntry.set("plansettletype", settlementType);
            planEntry.getDataEntityState().setPushChanged(true);
            // Tracks the latest non-null due date across all rows; a null first date is replaced
            // by the next non-null one.
            if (planMaxDuedate == null) {
                planMaxDuedate = palnDuedate;
            } else if (palnDuedate != null) {
                planMaxDuedate = palnDuedate.after(planMaxDuedate) ? palnDuedate : planMaxDuedate;
            }
            planEntries.add(planEntry);
        }

        // The plan only supplies the header due date when none is set yet, so an earlier default
        // or mapped date stays.
        if ((planMaxDuedate != null) && (finArBill.getDate("duedate") == null)) {
            finArBill.set("duedate", planMaxDuedate);
        }
    }


    /**
     * Keeps the base draw filter unchanged and adds no filter of its own.
     */
    @Override
    public void afterBuildDrawFilter(AfterBuildDrawFilterEventArgs e) {
        super.afterBuildDrawFilter(e);
    }

    private List<QFilter> buildSrcBillExtFilters(DynamicObject finBill, String srcEntityKey) {
        LinkedList<QFilter> extFilters = new LinkedList<>();
        String srcAsstactName = null;
        String srcCurrencyName = null;
        switch (srcEntityKey) {
            case "ar_busbill":
                srcAsstactName = "asstact";
                srcCurrencyName = "currency";
                break;
            case "sm_salorder":
            case "im_saloutbill":
            case "conm_salcontract":
                srcAsstactName = "customer";
                srcCurrencyName = "settlecurrency";
                break;
            default:
                return extFilters;
        }

        DynamicObject asstact = finBill.getDynamicObject("asstact");
        DynamicObject currency = finBill.getDynamicObject("currency");

        QFilter asstactFilter = asstact != null ? new QFilter(srcAsstactName, "=", asstact.getPkValue()) : null;
        QFilter currencyFilter = currency != null ? new QFilter(srcCurrencyName, "=", currency.getPkValue()) : null;

        extFilters.add(asstactFilter);
        extFilters.add(currencyFilter);
        return extFilters;
    }


    private QFilter andFilter(QFilter baseFilter, Collection<QFilter> filters) {
        QFilter andFilter = baseFilter;
        for (QFilter filter : filters) {
            if (andFilter == null && filter != null) {
                andFilter = filter.copy();
            } else if (andFilter != null && filter != null) {
                andFilter = andFilter.and(filter);
            }
        }
        return andFilter;
    }

    /**
     * 判断到期日计算将默认日期当前日期还是null
     * @return
     */
    private boolean judgeAssginDueDate(){
        // Returns true when any mapping targeting "duedate" supplies no value, meaning a
        // source-field mapping without a source key or another mapping type without a formula. It
        // returns false when no mapping targets the due date.
        boolean flag =false;
        List<FieldMapItem> fieldMaps = getRule().getFieldMapPolicy().getFieldMaps();
        for (FieldMapItem field : fieldMaps) {
            String targetFieldKey = field.getTargetFieldKey();
            // Later mappings never reset the flag, so one empty due-date mapping is enough to make
            // the result true.
            if("duedate".equals(targetFieldKey) && (("SourceField".equals(field.getConvertType()) && ObjectUtils.isEmpty(field.getSourceFieldKey())) //源字段映射没指定字段
                    || (!"SourceField".equals(field.getConvertType()) && ObjectUtils.isEmpty(field.getFormula())))){ // 其他映射方式，没指定公式
                flag = true;
            }
        }
        return flag;
    }
}
