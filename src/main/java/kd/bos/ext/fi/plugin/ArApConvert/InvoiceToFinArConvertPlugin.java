/*
 * Post-processes ar_finarbill bills produced by a conversion. For each bill, afterConvert clears a
 * receiving org that lacks the fisbankroll flag. It then re-derives local tax, unit coefficients,
 * base quantities and open balances per entry and rolls the entry amounts up into the bill header.
 * Finally it builds the plan entries, either through a split scheme matched by
 * PlanSplitSchemeServiceHelper or, when none matches, from PlanRow objects computed by
 * FinPlanRowService and written out by updateFinBillPlanEntity. The header totals are set before
 * the plan is built, because the last plan row is balanced against recamount and reclocalamt.
 */
package kd.bos.ext.fi.plugin.ArApConvert;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.ext.fi.plugin.ArApConvert.Plan.ArPlanSplitAndBuilder;
import kd.bos.ext.fi.plugin.ArApConvert.Plan.FinPlanRowService;
import kd.bos.ext.fi.plugin.ArApConvert.Plan.PlanRow;
import kd.bos.ext.fi.plugin.ArApConvert.Plan.PlanSplitSchemeServiceHelper;

public class InvoiceToFinArConvertPlugin extends AbstractConvertPlugIn {
	
	
	public void initVariable(InitVariableEventArgs e) {
		
	}
	
	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		// The source type's extend name is passed to InitConvertHelper for every bill.
		BillEntityType srcMainType = this.getSrcMainType();
		String srcMainTypeName = srcMainType.getExtendName();
		
		ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
		// Only target entities keyed ar_finarbill are processed; other target entities in the set
		// are left as the conversion produced them.
		ExtendedDataEntity[] entities = entitySet.FindByEntityKey("ar_finarbill");
		
		FinPlanRowService planRowService = new FinPlanRowService();
		
		DynamicObject[] needMatchSplitSchemes = new DynamicObject[0];
		boolean isNeedLoadSplitScheme = true;

		// Gathers the source bill ids of bills whose source type is ar_invoice, as longs boxed
		// into Object.
		Set<Object> srcInvSet = new HashSet<>(10);
		for (ExtendedDataEntity entity : entities) {
			DynamicObject finArBill = entity.getDataEntity();
			String srcType =  finArBill.getString("sourcebilltype");
			if ("ar_invoice".equals(srcType)) {
				Object srcBillid = finArBill.getLong("sourcebillid");
				srcInvSet.add(srcBillid);
			}
		}
		
		
		for (ExtendedDataEntity entity : entities) {
			DynamicObject finArBill = entity.getDataEntity();
			DynamicObject org = finArBill.getDynamicObject("org");
			DynamicObject recorg = finArBill.getDynamicObject("recorg");
			// A receiving org is kept only when it carries the fisbankroll flag; otherwise the
			// field is set to null.
			if (!ObjectUtils.isEmpty(recorg)) {
				if (!recorg.getBoolean("fisbankroll")) {
					finArBill.set("recorg", null);
				}
			}
	
			if (ObjectUtils.isEmpty(org)) {
				
				// A bill without org is skipped; the bills after it are still processed.
				continue;
			} else {
				// The flag makes the split schemes load once, for the org of the first bill that
				// has one. That same array is then matched against every later bill, whatever its
				// org.
				if (isNeedLoadSplitScheme) {
					needMatchSplitSchemes = PlanSplitSchemeServiceHelper.getMatchSchemes("ar_finarbill", org.getLong("id"));
					isNeedLoadSplitScheme = false;
				}
			}
			
			// Exchange rate table and rate are read before InitConvertHelper is constructed and
			// written back after it. The table is restored only when non-empty, and the rate only
			// when it differs from 1.
			DynamicObject exratetable = finArBill.getDynamicObject("exratetable");
			BigDecimal exchangerate = finArBill.getBigDecimal("exchangerate");
			new InitConvertHelper(org, "ar_init", finArBill, srcMainTypeName);
			if (!ObjectUtils.isEmpty(exratetable)) {
				finArBill.set("exratetable", exratetable);
			}
			if (exchangerate.compareTo(BigDecimal.ONE) != 0) {
				finArBill.set("exchangerate", exchangerate);
			}
	
			// 报价类型
			String quotation = finArBill.getString("quotation");
			BigDecimal exchangeRate = finArBill.getBigDecimal("exchangerate");
			
			// 防止汇率为0
			if (exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
				// Forcing quotation to "0" sends the rate-zero case down the multiply branch
				// instead of dividing by zero. For example, a tax of 13 times a rate of 0 gives a
				// local tax of 0.00.
				quotation = "0";
			}
			// 本位币精度
			DynamicObject bascur = finArBill.getDynamicObject("basecurrency");
			int baseprecision = bascur.getInt("amtprecision");
			// 金额精度
			int precision = finArBill.getInt("currency.amtprecision");
			
			// 到期日期和付款条件都为空时，取当前日期
			if (finArBill.getDate("duedate") == null && finArBill.getDynamicObject("paycond") == null) {
				finArBill.set("duedate", new Date());
			}
			
			BigDecimal recAmount = BigDecimal.ZERO;// 应收金额
			BigDecimal localamt = BigDecimal.ZERO;// 本位币 原币
			BigDecimal reclocalamt = BigDecimal.ZERO;// 本位币 换算后
			BigDecimal unsettlelocalamt = BigDecimal.ZERO;// 未核销 本位币金额
			BigDecimal amount = BigDecimal.ZERO;
			BigDecimal tax = BigDecimal.ZERO;
			BigDecimal taxlocamt = BigDecimal.ZERO;
			BigDecimal adjustamt = BigDecimal.ZERO;
			BigDecimal adjustamtlocal = BigDecimal.ZERO;
	
			DynamicObjectCollection entries = finArBill.getDynamicObjectCollection("entry");
	
			for (DynamicObject entry : entries) {
				boolean isPresent = entry.getBoolean("e_ispresent");
				BigDecimal price = entry.getBigDecimal("e_unitprice");
				BigDecimal priceTax = entry.getBigDecimal("e_taxunitprice");
				// 价税合计
				boolean ispricetotal = finArBill.getBoolean("ispricetotal");
				// Under price-total mode, a present entry with a nonzero price or tax price takes
				// only unit and quantity fields. It skips the amount roll-up below, so its amounts
				// add nothing to the header totals.
				if (ispricetotal && isPresent
						&& (BigDecimal.ZERO.compareTo(price) != 0 || BigDecimal.ZERO.compareTo(priceTax) != 0)) {
					BigDecimal quantity = entry.getBigDecimal("e_quantity");
					if (quantity == null) {
						quantity = BigDecimal.ZERO;
					}
					
					BigDecimal covertRate = entry.getBigDecimal("e_unitcoefficient");
					DynamicObject material = entry.getDynamicObject("e_material");
					DynamicObject measureUnit = entry.getDynamicObject("e_measureunit");
					DynamicObject baseUnit = null;
					if (!ObjectUtils.isEmpty(material)) {
						baseUnit = material.getDynamicObject("baseunit");
						entry.set("e_baseunit", baseUnit);
						if (measureUnit == null) {
							measureUnit = baseUnit;
						}
						// The conversion rate runs from the entry's measure unit, or the
						// material's base unit when none is set, to the base unit. A null result
						// falls back to 1, and an entry without material also uses 1.
						covertRate = InitConvertHelper.getUnitRateConv(material.getLong("id"), measureUnit.getLong("id"), baseUnit.getLong("id"));
						covertRate = covertRate == null ? BigDecimal.ONE : covertRate;
					} else {
						covertRate = BigDecimal.ONE;
					}

					// An existing nonzero coefficient or base quantity is kept; the derived values
					// only fill a null or zero field.
					BigDecimal e_unitcoefficient = entry.getBigDecimal("e_unitcoefficient");
					if ((e_unitcoefficient == null) || e_unitcoefficient.compareTo(BigDecimal.ZERO) == 0) {
						entry.set("e_unitcoefficient", covertRate);
					}
					
					BigDecimal e_baseunitqty = entry.getBigDecimal("e_baseunitqty");
					if (e_baseunitqty == null || e_baseunitqty.compareTo(BigDecimal.ZERO) == 0) {
						entry.set("e_baseunitqty", InitConvertHelper.getBaseunitqty(quantity, covertRate, baseUnit));
					}
					
					// Unverified and unconfirmed quantities equal the full quantity, the whole
					// quantity counts as invoiced, and nothing stays uninvoiced.
					entry.set("e_unverifyqty", quantity);
					entry.set("e_unconfirmqty", quantity);
					entry.set("e_invoicedqty", quantity);
					entry.set("e_uninvoicedqty", BigDecimal.ZERO);
					continue;
				}
				
				BigDecimal e_recAmount = entry.getBigDecimal("e_recamount");
				BigDecimal e_localamt = entry.getBigDecimal("e_localamt");
				BigDecimal e_reclocalamt = entry.getBigDecimal("e_reclocalamt");
				BigDecimal e_amount = entry.getBigDecimal("e_amount");
				BigDecimal e_tax = entry.getBigDecimal("e_tax");

				BigDecimal e_adjustamount = entry.getBigDecimal("e_adjustamount");
				BigDecimal e_adjustlocalamt = entry.getBigDecimal("e_adjustlocalamt");
	
				recAmount = recAmount.add(e_recAmount);
				localamt = localamt.add(e_localamt);
				reclocalamt = reclocalamt.add(e_reclocalamt);
				// Unsettled local amount starts equal to the converted local receivable, so both
				// sums grow together.
				unsettlelocalamt = unsettlelocalamt.add(e_reclocalamt);
				amount = amount.add(e_amount);
				tax = tax.add(e_tax);
				
				adjustamt = adjustamt.add(e_adjustamount);
				adjustamtlocal = adjustamtlocal.add(e_adjustlocalamt);
	
				// Either price being zero marks the entry as present. The check runs after its
				// amounts have already been added to the totals.
				if (entry.getBigDecimal("e_unitprice").compareTo(BigDecimal.ZERO) == 0
						|| entry.getBigDecimal("e_taxunitprice").compareTo(BigDecimal.ZERO) == 0) {
					entry.set("e_ispresent", Boolean.TRUE);
				}
	
				entry.set("e_reclocalamt", e_reclocalamt);
				
				// Each open balance (unverified, unlocked, unsettled, unconfirmed) and each
				// invoiced amount starts at the entry's full amount.
				entry.set("e_unverifyamt", e_amount);
				entry.set("e_unlockamt", e_recAmount);
				entry.set("e_unsettleamt", e_recAmount);
				entry.set("e_unsettlelocalamt", e_reclocalamt);
				entry.set("e_unconfirmamt", e_amount);
				
				entry.set("e_invoicedamt", e_recAmount);
				entry.set("e_invoicedlocalamt", e_reclocalamt);
				
				entry.set("e_adjustamount", e_adjustamount);
				entry.set("e_adjustlocalamt", e_adjustlocalamt);
	
				BigDecimal quantity = entry.getBigDecimal("e_quantity");
				if (quantity == null) {
					quantity = BigDecimal.ZERO;
				}
				
				BigDecimal e_taxlocal;
				// Quotation "1" divides the tax by the rate; any other value multiplies. For
				// example, with a tax of 13 and a rate of 6.5 at base precision 2, dividing gives
				// 2.00 and multiplying gives 84.50.
				if ("1".equals(quotation)) {
					e_taxlocal = e_tax.divide(exchangeRate, baseprecision, RoundingMode.HALF_UP);
				} else {
					e_taxlocal = e_tax.multiply(exchangeRate).setScale(baseprecision, RoundingMode.HALF_UP);
				}
	
				entry.set("e_taxlocalamt", e_taxlocal);
				// Local tax is summed after rounding, so the header taxlocamt equals the sum of
				// the rounded entry values.
				taxlocamt = taxlocamt.add(e_taxlocal);
	
				entry.set("e_invoicedqty", quantity);
				entry.set("e_uninvoicedqty", BigDecimal.ZERO);
				
				BigDecimal covertRate = entry.getBigDecimal("e_unitcoefficient");
				DynamicObject material = entry.getDynamicObject("e_material");
				DynamicObject measureUnit = entry.getDynamicObject("e_measureunit");
				DynamicObject baseUnit = null;
				if (!ObjectUtils.isEmpty(material)) {
					baseUnit = material.getDynamicObject("baseunit");
					entry.set("e_baseunit", baseUnit);
					if (measureUnit == null) {
						measureUnit = baseUnit;
					}
					covertRate = InitConvertHelper.getUnitRateConv(material.getLong("id"), measureUnit.getLong("id"), baseUnit.getLong("id"));
					if (covertRate == null) {
						covertRate = BigDecimal.ONE;
					}
				} else {
					covertRate = BigDecimal.ONE;
				}
				BigDecimal e_unitcoefficient = entry.getBigDecimal("e_unitcoefficient");
				if ((e_unitcoefficient == null) || e_unitcoefficient.compareTo(BigDecimal.ZERO) == 0) {
					entry.set("e_unitcoefficient", covertRate);
				}
				
				BigDecimal e_baseunitqty = entry.getBigDecimal("e_baseunitqty");
				if (e_baseunitqty == null || e_baseunitqty.compareTo(BigDecimal.ZERO) == 0) {
					entry.set("e_baseunitqty", InitConvertHelper.getBaseunitqty(quantity, covertRate, baseUnit));
				}
				
				entry.set("e_unverifyqty", quantity);
				entry.set("e_unconfirmqty", quantity);
			}
	
			// 设置金额
			finArBill.set("recamount", recAmount);
			finArBill.set("reclocalamt", reclocalamt);
			
			finArBill.set("amount", amount);
			finArBill.set("localamt", localamt);
			finArBill.set("tax", tax);
			finArBill.set("taxlocamt", taxlocamt);
			
			// Header open amounts mirror the totals: unverified follows amount, while unsettled
			// and invoiced follow the receivable.
			finArBill.set("unverifyamount", amount);
			
			finArBill.set("unsettleamount", recAmount);
			finArBill.set("unsettlelocalamt", unsettlelocalamt);
			
			finArBill.set("invoicedamt", recAmount);
			finArBill.set("invoicedlocalamt", reclocalamt);
			
			
			finArBill.set("adjustamount", adjustamt);
			finArBill.set("adjustlocalamt", adjustamtlocal);
			
			// A matched scheme is stored on the bill and handed to ArPlanSplitAndBuilder. Without
			// a match, the plan is computed from the bill itself.
			DynamicObject matchSplitScheme = PlanSplitSchemeServiceHelper.matchSingleScheme(finArBill, needMatchSplitSchemes);
			if (matchSplitScheme != null) {
				finArBill.set("splitscheme", matchSplitScheme);
				ArPlanSplitAndBuilder.splitAndBuild(finArBill, matchSplitScheme);
			} else {
				int planentitySize = finArBill.getDynamicObjectCollection("planentity").size();
				// Only a lone existing plan row is removed before the computed rows are appended.
				if (planentitySize == 1) {
					finArBill.getDynamicObjectCollection("planentity").remove(0);
				}
				List<PlanRow> planList = planRowService.calculatePlanRows(finArBill);
				updateFinBillPlanEntity(planList, finArBill, baseprecision, precision, quotation);
			}
		}
	}
	
	

	/**
	 * Appends one planentity row per PlanRow and sets the bill's due date to the latest plan due
	 * date. The last row absorbs any rounding gap, so the plan amounts sum to the bill's recamount
	 * and reclocalamt.
	 */
	private void updateFinBillPlanEntity(List<PlanRow> planRows, DynamicObject finARBill, int baseprecision, int amtprecision, String quotation) {
		
		Date planMaxDuedate = null;
		// 结算方式
		DynamicObject settlementType = finARBill.getDynamicObject("settlementtype");
		
		BigDecimal amt = BigDecimal.ZERO;
		BigDecimal amtLoc = BigDecimal.ZERO;
		
		BigDecimal rate = finARBill.getBigDecimal("exchangerate");
		// 防止汇率为0
		if ("1".equals(quotation) && rate.compareTo(BigDecimal.ZERO) == 0) {
			quotation = "0";
		}
		
		for (int i = 0; i < planRows.size(); i++) {
			// ar_finarbill实体中的收款计划分录对象
			EntryProp prop = (EntryProp) EntityMetadataCache.getDataEntityType("ar_finarbill").findProperty("planentity");
			DynamicObjectType dt = prop.getDynamicCollectionItemPropertyType();
			DynamicObject planEntry = new DynamicObject(dt);
			PlanRow planRow = planRows.get(i);
			Date palnDuedate = planRow.getDueDate();
			BigDecimal planAmt = planRow.getPlanAmt().setScale(amtprecision, RoundingMode.HALF_UP);
			BigDecimal planAmtLoc = BigDecimal.ZERO;
			if ("1".equals(quotation)) {
				planAmtLoc = planAmt.divide(rate, baseprecision, RoundingMode.HALF_UP);
			} else {
				planAmtLoc = planAmt.multiply(rate).setScale(baseprecision, RoundingMode.HALF_UP);
			}
			// The values already have this scale, so the sums are exact.
			amt = amt.add(planAmt.setScale(amtprecision, RoundingMode.HALF_UP));
			amtLoc = amtLoc.add(planAmtLoc.setScale(baseprecision, RoundingMode.HALF_UP));
			
			if (i == planRows.size() - 1) {
				// 计划金额合计与单据应收金额不相等时，以单据金额为准，调整最后一行计划的金额
				BigDecimal pricetaxtotal = finARBill.getBigDecimal("recamount");
				BigDecimal planpricetaxloc = finARBill.getBigDecimal("reclocalamt");
				
				// Example: recamount 100.00 split into three rows of 33.33 sums to 99.99. The last
				// row gets the missing 0.01 and becomes 33.34, so the plan totals exactly 100.00.
				if (amt.compareTo(pricetaxtotal) > 0) {
					BigDecimal price = amt.subtract(pricetaxtotal);
					planAmt = planAmt.subtract(price);
				} else if (amt.compareTo(pricetaxtotal) < 0) {
					BigDecimal price = pricetaxtotal.subtract(amt);
					planAmt = planAmt.add(price);
				}
				
				// Local amounts are balanced the same way against reclocalamt. For example, with a
				// target of 650.00 and rounded rows summing to 649.98, the last local amount gains
				// 0.02.
				if (amtLoc.compareTo(planpricetaxloc) > 0) {
					BigDecimal priceLoc = amtLoc.subtract(planpricetaxloc);
					planAmtLoc = planAmtLoc.subtract(priceLoc);
				} else if (amtLoc.compareTo(planpricetaxloc) < 0) {
					BigDecimal priceLoc = planpricetaxloc.subtract(amtLoc);
					planAmtLoc = planAmtLoc.add(priceLoc);
				}
			}
			
			// Sequence numbers start at 1. Unlocked and unsettled balances start at the full plan
			// amount, and every row takes the bill's settlement type.
			planEntry.set("seq", i + 1);
			planEntry.set("planpricetax", planAmt);
			planEntry.set("unplanlockamt", planAmt);
			planEntry.set("unplansettleamt", planAmt);
			planEntry.set("planpricetaxloc", planAmtLoc);
			planEntry.set("unplansettlelocamt", planAmtLoc);
			planEntry.set("planduedate", palnDuedate);
			planEntry.set("plansettletype", settlementType);
			// A null due date on a later row never replaces the running maximum. A null on the
			// first row leaves the maximum open for the next row to set.
			if (planMaxDuedate == null) {
				planMaxDuedate = palnDuedate;
			} else {
				if (palnDuedate != null) {
					planMaxDuedate = palnDuedate.after(planMaxDuedate) ? palnDuedate : planMaxDuedate;
				}
			}
			finARBill.getDynamicObjectCollection("planentity").add(planEntry);
		}
		
		// The latest plan date overrides any header due date, including the current date set
		// earlier when both the due date and the payment condition were empty.
		if (planMaxDuedate != null) {
			finARBill.set("duedate", planMaxDuedate);
		}
	}
}
