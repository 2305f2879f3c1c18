/*
 * A BOTP conversion plugin for receivable confirmation bills. After conversion it fills defaults
 * on each target bill and recomputes every row: confirmed amount, tax, local-currency values, unit
 * price, base-unit quantities and open receipt balances. It then totals the header and sets book
 * dates for all converted bills. initVariable must run before afterConvert, because it captures
 * the target entity name that afterConvert uses to find the bills.
 */
package kd.bos.ext.fi.plugin.ArApConvert;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;

/**
 * 应收确认单转换规则插件
 */
public class RevcfmbillConvertPlugin extends AbstractConvertPlugIn {
    protected DynamicObject init = null;

    private String targetEntityNumber;

    @Override
    public void initVariable(InitVariableEventArgs e){
        // Saved for afterConvert, which finds the converted bills by this key.
        targetEntityNumber = this.getTgtMainType().getName();
    }
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        BillEntityType srcMainType = getSrcMainType();
        // The source type's extend name is passed to InitConvertHelper for its default filling.
        String srcMainTypeName = srcMainType.getExtendName();
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entities = entitySet.FindByEntityKey(targetEntityNumber);
        // Collects every converted bill for the single book-date call at the end.
        Set<DynamicObject> revcfmBills = new HashSet<>(entities.length);
        for (ExtendedDataEntity entity : entities) {
            DynamicObject bill = entity.getDataEntity();
            revcfmBills.add(bill);
            DynamicObject org = bill.getDynamicObject("org");
            // A bill without an org is skipped; later bills are still filled, and every bill gets
            // its book date.
            if (ObjectUtils.isEmpty(org)) {
                continue;
            }
            // The steps below read currency, basecurrency and exchangerate from the bill, so they
            // run after these helper calls.
            InitConvertHelper.checkExRate(this.getRule(), bill);
            // 默认值填充
            new InitConvertHelper(org, "ar_init",bill, srcMainTypeName);
            /*确认单默认值填充*/
            int precision;
            DynamicObject currency = bill.getDynamicObject("currency"); //币别
            // Currency precision rounds the row tax; base-currency precision rounds the local
            // amounts.
            precision = currency.getInt("amtprecision");
            DynamicObject basecur = bill.getDynamicObject("basecurrency"); // 本位币
            int basePrecision = basecur.getInt("amtprecision");

            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
            BigDecimal exchangeRate = bill.getBigDecimal("exchangerate");
            String quotation = bill.getString("quotation");

            // A zero rate forces the multiply branch, so the divisions by exchangeRate below never
            // see zero. Local values then come out as zero.
            if (exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
                quotation = "0";
            }
            // Header totals, summed over the rows with null row amounts counted as zero.
            BigDecimal amount = BigDecimal.ZERO;
            BigDecimal localamt = BigDecimal.ZERO;
            BigDecimal confirmamt = BigDecimal.ZERO;
            BigDecimal confirmlocamt = BigDecimal.ZERO;
            BigDecimal unverifyamt = BigDecimal.ZERO;
            for (DynamicObject entry : entries) {
                // 默认值填充
                BigDecimal e_amount = ObjectUtils.isEmpty(entry.getBigDecimal("e_amount")) ?
                        BigDecimal.ZERO : entry.getBigDecimal("e_amount");
                BigDecimal e_localamt = ObjectUtils.isEmpty(entry.getBigDecimal("e_localamt")) ?
                        BigDecimal.ZERO : entry.getBigDecimal("e_localamt");
                amount = amount.add(e_amount);
                localamt = localamt.add(e_localamt);

                // e_taxrate is a percentage, so 13 becomes 0.13. Dividing by 100 always
                // terminates, so no scale is needed.
                BigDecimal taxrate = entry.getBigDecimal("e_taxrate").divide(new BigDecimal("100"));
                BigDecimal e_confirmrate = entry.getBigDecimal("e_confirmrate");
                // A missing or zero confirm rate means 100 percent and is written back to the row.
                if(e_confirmrate == null || e_confirmrate.compareTo(BigDecimal.ZERO)==0) {
                    e_confirmrate = BigDecimal.valueOf(100);
                    entry.set("e_confirmrate",e_confirmrate);
                }

                BigDecimal e_confirmamt = entry.getBigDecimal("e_confirmamt");
                // Only filled when empty or zero. Example: e_amount 200 at rate 50 gives 200 ×
                // 0.50 = 100, left unrounded.
                if(e_confirmamt == null || e_confirmamt.compareTo(BigDecimal.ZERO) == 0 ){
                    BigDecimal cfmRate = e_confirmrate.divide(new BigDecimal("100"));
                    e_confirmamt = e_amount.multiply(cfmRate);
                    entry.set("e_confirmamt",e_confirmamt);
                }
                confirmamt = confirmamt.add(e_confirmamt);

                BigDecimal e_unverifyamt = entry.getBigDecimal("e_unverifyamt");
                // The unverified amount and quantity default to the confirmed amount and quantity.
                if(e_unverifyamt == null || e_unverifyamt.compareTo(BigDecimal.ZERO) == 0){
                    e_unverifyamt = e_confirmamt;
                    entry.set("e_unverifyamt",e_unverifyamt);
                }
                unverifyamt = unverifyamt.add(e_unverifyamt);

                BigDecimal e_unverifyqty = entry.getBigDecimal("e_unverifyqty");
                if(e_unverifyqty == null || e_unverifyqty.compareTo(BigDecimal.ZERO) == 0){
                    e_unverifyqty = entry.getBigDecimal("e_confirmqty");
                    entry.set("e_unverifyqty",e_unverifyqty);
                }
                // Tax is rounded to currency precision. Example: 100 × 0.13 = 13.00 at precision
                // 2.
                BigDecimal confirmTax = e_confirmamt.multiply(taxrate)
                        .setScale(precision, RoundingMode.HALF_UP);
                entry.set("e_confirmtax",confirmTax);
                // 汇率相关
                BigDecimal e_confirmlocamt ;
                BigDecimal e_confirmLocTax;
                // Quotation 1 divides by the rate; any other value multiplies. Example: 100 at
                // rate 7 with base precision 2 gives 14.29 by division, or 700.00 by
                // multiplication.
                if ("1".equals(quotation)) {
                    e_confirmlocamt = e_confirmamt.divide(exchangeRate, basePrecision,
                            RoundingMode.HALF_UP);
                    e_confirmLocTax = confirmTax.divide(exchangeRate, basePrecision,
                            RoundingMode.HALF_UP);
                }else {
                    e_confirmlocamt = e_confirmamt.multiply(exchangeRate)
                            .setScale(basePrecision, RoundingMode.HALF_UP);
                    e_confirmLocTax = confirmTax
                            .multiply(exchangeRate).setScale(basePrecision, RoundingMode.HALF_UP);
                }
                entry.set("e_confirmlocamt",e_confirmlocamt);
                confirmlocamt = confirmlocamt.add(e_confirmlocamt);
                entry.set("e_confirmloctax",e_confirmLocTax);
                // Price plus tax, in the bill currency and in the base currency.
                entry.set("e_cfmpricetax",e_confirmamt.add(confirmTax));
                entry.set("e_cfmpricetaxbase",e_confirmlocamt.add(e_confirmLocTax));
                BigDecimal quantity = entry.getBigDecimal("e_quantity");
                if(quantity == null){
                    quantity = BigDecimal.ZERO;
                }
                // The unit price keeps 10 decimals, whatever the currency precision; no quantity gives 0.
                BigDecimal e_actunitprice = quantity.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
                        : e_amount.divide(quantity,10,RoundingMode.HALF_UP);
                entry.set("e_actunitprice",e_actunitprice);

                /*基本单位相关*/
                // 单位换算率
                BigDecimal covertRate = entry.getBigDecimal("e_unitcoefficient");
                DynamicObject material = entry.getDynamicObject("e_material");
                DynamicObject measureUnit = entry.getDynamicObject("e_measureunit");
                DynamicObject baseUnit = null;
                // With a material, the base unit comes from the material and the row's unit
                // defaults to it. The rate comes from the unit conversion lookup, and a null
                // lookup means 1. Without a material the rate is 1 and baseUnit stays null.
                if(!ObjectUtils.isEmpty(material)){
                    baseUnit = material.getDynamicObject("baseunit");
                    entry.set("e_baseunitid", baseUnit);
                    if (measureUnit == null) {
                        measureUnit = baseUnit;
                    }
                    covertRate = InitConvertHelper.getUnitRateConv(material.getLong("id"), measureUnit.getLong("id"), baseUnit.getLong("id"));
                    covertRate = covertRate == null ? BigDecimal.ONE : covertRate;
                }else {
                    covertRate = BigDecimal.ONE;
                }

                entry.set("e_unitcoefficient",covertRate);
                // Base quantities are filled only when they are zero, so values carried over from
                // the source are kept.
                if(entry.getBigDecimal("e_baseunitqty").compareTo(BigDecimal.ZERO)==0) {
                    entry.set("e_baseunitqty", InitConvertHelper.getBaseunitqty(quantity,
                            covertRate,baseUnit));
                }
                BigDecimal e_unverifybaseqty = entry.getBigDecimal("e_unverifybaseqty");
                if(e_unverifybaseqty == null || e_unverifybaseqty.compareTo(BigDecimal.ZERO)==0){
                    entry.set("e_unverifybaseqty",InitConvertHelper.getBaseunitqty(entry.getBigDecimal("e_unverifyqty"),
                            covertRate,baseUnit));
                }

                BigDecimal e_confirmQty = entry.getBigDecimal("e_confirmqty");
                if(entry.getBigDecimal("e_confirmBaseQty").compareTo(BigDecimal.ZERO) == 0){
                    entry.set("e_confirmBaseQty",InitConvertHelper.getBaseunitqty(e_confirmQty, covertRate, baseUnit));
                }
                BigDecimal e_confirmBaseQty = entry.getBigDecimal("e_confirmbaseqty");

                // Open receipt balances start at the full confirmed quantity and amount, with
                // nothing received yet.
                entry.set("e_unrecqty",e_confirmQty);
                entry.set("e_unrecbaseqty",e_confirmBaseQty);
                entry.set("e_recqty",BigDecimal.ZERO);
                entry.set("e_recbaseqty",BigDecimal.ZERO);
                entry.set("e_unrecamt",e_confirmamt);
                entry.set("e_recamt",BigDecimal.ZERO);
            }
            // The header totals are replaced with the sums of this bill's rows.
            bill.set("confirmamt",confirmamt);
            bill.set("unverifyamt",unverifyamt);
            bill.set("confirmlocamt",confirmlocamt);
            bill.set("amount",amount);
            bill.set("localamt",localamt);
        }
        // One batch call, made after the loop, covers all collected bills.
        BookDateHelper.setBookDate(revcfmBills.toArray(new DynamicObject[0]), true);

    }
}
