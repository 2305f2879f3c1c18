/*
 * Fills in payable bills produced by a conversion so they can be saved, working on each target
 * bill of type ap_finapbill after the mapping has run. afterConvert first loads shared data for
 * all bills in bulk: materials that are farm products, suppliers, and the invoice business types
 * that match each supplier. It then walks the bills one by one, fixing the payment org, the due
 * date, the supplier-related fields, tax codes and line amounts. calculateAmt recomputes line and
 * header totals and then either rebuilds the payment plan from a matching split scheme or builds
 * plan rows through calculatePlanRow and updateFin. Book dates are set for all bills in one final
 * call.
 */
package kd.bos.ext.fi.plugin.ArApConvert;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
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
import kd.bos.ext.fi.plugin.ArApConvert.Plan.ApPlanSplitAndBuilder;
import kd.bos.ext.fi.plugin.ArApConvert.Plan.FinPlanRowService;
import kd.bos.ext.fi.plugin.ArApConvert.Plan.PlanRow;
import kd.bos.ext.fi.plugin.ArApConvert.Plan.PlanSplitSchemeServiceHelper;
import kd.bos.ext.fi.plugin.ArApConvert.enums.InvoiceBizTypeEnum;
import kd.bos.ext.fi.util.price.IPriceCalculate;
import kd.bos.ext.fi.util.price.PriceLocalCalculator;
import kd.bos.ext.fi.util.price.PriceTaxTotalCalculator;
import kd.bos.ext.fi.util.price.PriceTotalCalculator;
import kd.bos.ext.fi.util.price.TaxUnitPriceCalculator;
import kd.bos.ext.fi.util.price.UnitPriceCalculator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillToFinApConvertPlugin extends AbstractConvertPlugIn {

	/**
	 * Shared by all instances; only the start and end of afterConvert are logged.
	 */
	private static Log logger = LogFactory.getLog(BillToFinApConvertPlugin.class);
	//组织业务类型
	private static final String bizId = "83bfebc8000002ac";
	@Override
	public void initVariable(InitVariableEventArgs e) {
	}

	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		logger.info("BillToFinApConvertPlugin---转换插件开始执行");
		// The source entity's extend name is passed to calculateAmt, where the value ap_busbill
		// selects the amount-driven calculators.
		BillEntityType srcMainType = this.getSrcMainType();
		String srcMainTypeName = srcMainType.getExtendName();//源单extname
		ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
		ExtendedDataEntity[] entities = entitySet.FindByEntityKey("ap_finapbill");
		// Farm-product deduction rates for every material on every bill are fetched in one query
		// before the loop, so farmDeductibleRate only does map lookups per bill.
		Map<Long, BigDecimal> farmRate = this.getBatchFarmMaterial(entities);
		// Collects each bill that reaches the loop, including bills later skipped for lacking an
		// org, so all of them get a book date at the end.
		Set<DynamicObject> finApBills = new HashSet<>(entities.length);
		/** 缓存根据供应商合作关系判断是否是业务伙伴*/
		Map<Long, Boolean> bizPartner = new HashMap<>(2);
		// Computed once from the conversion rule, because the rule is the same for every bill in
		// this batch.
		boolean dueDateIsNull = judgeAssginDueDate();
		//缓存供应商信息
		List<Long> asstactPks = new ArrayList<>(10);
		// Supplier ids from all bills go into one cached load, so the loop below does not query
		// per bill.
		for(ExtendedDataEntity entity:entities){
			DynamicObject finApBill = entity.getDataEntity();
			asstactPks.add(finApBill.getLong("asstact.id"));
		}
		// Only the fields read later are loaded: payment currency, bank rows with their default
		// flag, and invoice category. The result is keyed by primary key and read again at the
		// bank and currency steps.
		Map<Object, DynamicObject> asstacts = BusinessDataServiceHelper.loadFromCache("bd_supplier",
				"paymentcurrency, entry_bank.bankaccount, entry_bank.bank, entry_bank.isdefault_bank," +
						"invoicecategory",
				new QFilter[]{
						new QFilter("id", QCP.in, asstactPks)
				});
		// The distinct invoice categories of the loaded suppliers narrow the following query to
		// business types that cover at least one of them and belong to the org business type in
		// bizId.
		Set invoiceCategoryIdSet = asstacts.values().stream().map(t -> t.getLong("invoicecategory.id")).collect(Collectors.toSet());
		//查询税票类型单据
		Map<Object, DynamicObject> invoiceBizTypeMap = BusinessDataServiceHelper.loadFromCache("bd_invoicebiztype","number,id,mulinvoicetype",
				new QFilter[] {
						new QFilter("mulinvoicetype.fbasedataid", QCP.in, invoiceCategoryIdSet).and("mulbiz.fbasedataid", QCP.equals, bizId)
				});
		//梳理供应商合适的税票类型
		Map<Object, DynamicObject> invoiceTypeMap = new HashMap<>(8);
		//查询特殊的税票类型
		Map<Object, DynamicObject> specInvoiceTypeMap = BusinessDataServiceHelper.loadFromCache("bd_invoicebiztype",
				"number,id,mulinvoicetype",new QFilter[]{
						new QFilter("id", QCP.equals, InvoiceBizTypeEnum.SP00002_S.getValue())
						.and("mulbiz.fbasedataid", QCP.equals, bizId)});
		// Links each supplier id to an invoice business type whose multi-select invoice types
		// contain the supplier's category. Suppliers with no category, or category 0, are skipped.
		// If several business types match, the one visited last overwrites the earlier ones in
		// invoiceTypeMap.
		for(Entry<Object,DynamicObject> asstactEntry : asstacts.entrySet()) {
			DynamicObject asst = asstactEntry.getValue();
			Long invoiceTypeId = asst.getLong("invoicecategory.id");
			if(invoiceTypeId == null || invoiceTypeId == 0L) {
				continue;
			}
			for(Entry<Object,DynamicObject> bizTypeIdEntry : invoiceBizTypeMap.entrySet()) {
				DynamicObject invoiceBizType = bizTypeIdEntry.getValue();
				DynamicObjectCollection mulInvoiceTypes = invoiceBizType.getDynamicObjectCollection("mulinvoicetype");
				Set invoiceTypeIds = mulInvoiceTypes.stream().map(t -> t.get("FBasedataId.id")).collect(Collectors.toSet());
				if(invoiceTypeIds.contains(invoiceTypeId)) {
					//供应商匹配的合适的税票类型
					invoiceTypeMap.put(asst.get("id"), invoiceBizType);
				}
			}
		}

		// Per-org caches: the tax-needed flag and the init helper are each worked out once per org
		// id and reused for later bills of the same org.
		Map<Long,Boolean> needTaxMap = new HashMap<>(8);
		Map<Long,InitConvertHelper> initMap = new HashMap<>(8);
		// Starts empty so that calculateAmt can run with no schemes to match when none are ever
		// loaded.
		DynamicObject[] needMatchSplitSchemes = new DynamicObject[0];
		boolean isNeedLoadSplitScheme = true;
		// The order of steps inside this loop matters. The payment org and due date are fixed
		// first, then org-based init values and rates, then amounts and the payment plan, and the
		// supplier-based fields last.
		for(ExtendedDataEntity entity:entities) {
			DynamicObject finApBill = entity.getDataEntity();
			finApBills.add(finApBill);
			/**
			 * 计算到期日期逻辑：
			 * 1.如果到期日期不是指定的逻辑 则清空，如果指定到期日期有引入逻辑 则保留
			 * 2.到期日期逻辑为：有账期取账期， 如果没账期则是当前日期
			 */
			if(dueDateIsNull) {
				finApBill.set("duedate", null);
			}
			/**付款组织为空或者非资金组织则取本组织，本组织也非资金组织则清空*/
			DynamicObject org = finApBill.getDynamicObject("org");
			DynamicObject payorg = finApBill.getDynamicObject("payorg");
			// An empty payment org, or one that is not a fund org, falls back to the bill's own
			// org. The next check then clears it if that org is not a fund org either.
			if(ObjectUtils.isEmpty(payorg) || !payorg.getBoolean("fisbankroll")){
				finApBill.set("payorg",org);
				payorg = org;
			}
			if(!ObjectUtils.isEmpty(payorg) && !payorg.getBoolean("fisbankroll")){
				finApBill.set("payorg",null);
			}
			if(ObjectUtils.isEmpty(org)){
				// A bill without org is skipped; later bills are still processed and every bill
				// gets its book date.
				continue;
			}
			Long orgId = org.getLong("id");
			// Split schemes are loaded for the org of the first bill that has an org. The same
			// array is then passed to calculateAmt for every later bill in the batch.
			if(isNeedLoadSplitScheme){
				needMatchSplitSchemes = PlanSplitSchemeServiceHelper.getMatchSchemes("ap_finapbill",orgId);
				isNeedLoadSplitScheme = false;
			}
			/**判断供应商是否是业务伙伴,如果是，则收付关系为true，否则为false*/
			DynamicObject asstact = finApBill.getDynamicObject("asstact");
			// The business-partner result is cached per supplier id, so a supplier shared by
			// several bills is checked once. The relationpay flag is left unchanged when the bill
			// has no supplier.
			if(asstact != null){
				Long asstactId = asstact.getLong("id");
				Boolean isBizPartner = bizPartner.get(asstactId);
				if(isBizPartner == null){
					isBizPartner = ArApConvertHelper.isBizPartner(asstact);
					bizPartner.put(asstactId,isBizPartner);
				}
				finApBill.set("relationpay",isBizPartner);
			}
			/**按组织缓存初始化信息*/
			InitConvertHelper init = initMap.get(orgId);
			if(init == null){
				init = new InitConvertHelper(org,"ap_init");
				initMap.put(orgId,init);
			}
			/**检查汇率*/
			InitConvertHelper.checkExRate(this.getRule(), finApBill);
			init.setInitValue(org,finApBill);
			// Deduction rates on the lines are filled before any amounts are computed for this
			// bill.
			this.farmDeductibleRate(finApBill,farmRate);
			DynamicObject bascur = finApBill.getDynamicObject("basecurrency");
			int baseprecision = bascur.getInt("amtprecision");
			int precision = finApBill.getInt("currency.amtprecision");
			//应付单据没有到期日期和账期，设置到期日期默认为当前日期
			if(finApBill.getDate("duedate") == null && finApBill.getDynamicObject("paycond") == null){
				finApBill.set("duedate",new Date());
			}
			boolean needTax = false;

			// Reads the cached flag for this org, or asks TaxCodeConvertHelper once and stores the
			// answer under the org id.
			Boolean isNeedTax = needTaxMap.get(orgId);
			if(isNeedTax != null){
				needTax = isNeedTax;
			}else {
				needTax = TaxCodeConvertHelper.isNeedTax(orgId,false);
				needTaxMap.put(org.getLong("id"),needTax);
			}
			// Tax codes are set on the lines before the first amount pass, so the calculators read
			// the resulting tax rates.
			if(needTax){
				TaxCodeConvertHelper.setDetailEntryTaxCode(finApBill);
			}
			//计算应付分录金额
			calculateAmt(srcMainTypeName,finApBill,needMatchSplitSchemes);
			// When tax applies, line taxes are set and a second pass runs. The due date is reset
			// the same way as before the first pass, because the first pass's payment plan may
			// have filled it. Totals and the plan are then rebuilt from the taxed lines.
			if(needTax) {
				TaxCodeConvertHelper.setDetailEntryTax(finApBill);
				if(dueDateIsNull) {
					finApBill.set("duedate", null);
				}
				if(finApBill.getDate("duedate") == null && finApBill.getDynamicObject("paycond") == null){
					finApBill.set("duedate",new Date());
				}
				calculateAmt(srcMainTypeName,finApBill,needMatchSplitSchemes);
			}
			// Counterparties that are not suppliers simply take the bill currency as payment
			// currency. Suppliers go through invoice type, tax deduction, bank and payment
			// currency defaulting.
			if(asstact != null) {
				String asstactType = asstact.getDataEntityType().getName();
				if(!"bd_supplier".equals(asstactType)) {
					finApBill.set("paymentcurrency", finApBill.getDynamicObject("currency"));
				}else {
					Object asstactPk = asstact.getPkValue();
					// The supplier's cached record supplies the bank rows and payment currency
					// below.
					DynamicObject asstactFieldValue = asstacts.get(asstactPk);
					if("bd_supplier".equals(asstactType)) {
						DynamicObject invoiceBizType = finApBill.getDynamicObject("invoicebiztype");
						// An invoice business type already on the bill is kept. Otherwise the type
						// matched for the supplier is used, and without a match the fallback from
						// specInvoiceTypeMap is used.
						if(invoiceBizType == null) {
							//按照供应商判断应该设置的发票类型分录
							Object invoiceBizTypeId = invoiceTypeMap.get(asstactPk);
							if(invoiceBizTypeId == null) {
								//未匹配到则取特殊的税票类型
								finApBill.set("invoicebiztype",specInvoiceTypeMap.get(InvoiceBizTypeEnum.SP00002_S.getValue()));
							}else {
								finApBill.set("invoicebiztype", invoiceBizTypeId);
							}
						}
					}
					/** 如果组织为一般纳税人，发票业务类型为SP00004_S或者SP00002_S时，进项抵扣为 true*/
					String taxPayerType = finApBill.getString("org.taxpayertype");
					long invoiceBizType =finApBill.getLong("invoicebiztype.id");
					if(StringUtils.isNotEmpty(taxPayerType)) {
						if(invoiceBizType != 0) {
							if("1".equals(taxPayerType) &&
									(InvoiceBizTypeEnum.SP00004_S.getValue() == invoiceBizType
											|| InvoiceBizTypeEnum.SP00002_S.getValue() == invoiceBizType)){
								finApBill.set("istaxdeduction", true);
							}else {
								finApBill.set("istaxdeduction", false);
							}
						}
					}else {
						//纳税人类型为空，且发票业务类型不是SP00002_S
						if(invoiceBizType != 0 && InvoiceBizTypeEnum.SP00002_S.getValue() != invoiceBizType) {
							finApBill.set("istaxdeduction", false);
						}
					}
					//如果收款银行账号为空，则设置收款银行
					if (ObjectUtils.isEmpty(finApBill.get("payeebanknum"))) {
						// The bank is chosen only when the bill has no payee account. With exactly
						// one bank row, that row is used. Otherwise the first row flagged as
						// default wins, and the first row is the fallback. With zero rows, both
						// fields are set to null. For example, with rows A and B where only B is
						// default, B is used.
						String acctBank = null;
						DynamicObject bank = null;
						DynamicObjectCollection entryBanks = asstactFieldValue.getDynamicObjectCollection("entry_bank");
						if (entryBanks.size() != 1) {
							for (int i = 0; i < entryBanks.size(); ++i) {
								// The local asstact variable is reused here to hold bank rows, so
								// it no longer refers to the supplier after this block.
								asstact = entryBanks.get(i);
								if (asstact.getBoolean("isdefault_bank")) {
									acctBank = asstact.getString("bankaccount");
									bank = asstact.getDynamicObject("bank");
									break;
								}
								if (i == 0) {
									acctBank = asstact.getString("bankaccount");
									bank = asstact.getDynamicObject("bank");
								}
							}
						} else {
							asstact = entryBanks.get(0);
							acctBank = asstact.getString("bankaccount");
							bank = asstact.getDynamicObject("bank");
						}
						finApBill.set("payeebanknum", acctBank);
						finApBill.set("bebank", bank);
					}
					//如果付款币别为空，设置付款币别为供应商中的付款币别
					if (ObjectUtils.isEmpty(finApBill.get("paymentcurrency"))) {
						DynamicObject paymentCurrency = asstactFieldValue.getDynamicObject("paymentcurrency");
						//如果付款币别不为空
						if (!ObjectUtils.isEmpty(paymentCurrency)) {
							//设置paymentcurrency的值
							finApBill.set("paymentcurrency", paymentCurrency);
						}
					}
				}
			}
		}
		//设置记账日期
		BookDateHelper.setBookDate(finApBills.toArray(new DynamicObject[0]),false);
		// Logged after book dates are set for every collected bill.
		logger.info("BillToFinApConvertPlugin---转换插件结束执行");
	}

	/**
	 * Looks the org up by its id in the supplied map. An org that is missing from the map passes
	 * silently, and one whose enable flag is false raises a KDBizException naming the org in the
	 * current locale.
	 */
	private void chechOrgEnable(DynamicObject org,Map<Object,DynamicObject> orgs){
		Long orgPk = org.getLong("id");
		DynamicObject orgInfo = orgs.get(orgPk);
		if(ObjectUtils.isEmpty(orgInfo)){
			return;
		}
		boolean isEnable = orgInfo.getBoolean("enable");
		if(!isEnable){
			throw new KDBizException(String.format(ResManager.loadKDString("组织：%1$s已被禁用，请到业务单元启用后再试。",
					"BillToFinApConvertPlugin_0", "bos-ext-fi", new Object[0]),org.getLocaleString("name").getLocaleValue()));
		}
	}

	/**
	 * Gathers the material ids on the detail lines of all bills, skipping null and 0, then loads
	 * them in one cached query. Only materials flagged as farm products are kept, mapped from
	 * material id to deductible rate. Returns an empty map when no line has a material.
	 */
	private Map<Long,BigDecimal> getBatchFarmMaterial(ExtendedDataEntity[] entities){
		Map<Long,BigDecimal> farmRate = new HashMap<>(2);
		Set<Long> materialIds = new HashSet<>(2);
		for(ExtendedDataEntity entity : entities){
			DynamicObjectCollection entry = entity.getDataEntity().getDynamicObjectCollection("detailentry");
			for(DynamicObject row:entry){
				Long materialId = row.getLong("material.id");
				if(materialId != null && materialId != 0){
					materialIds.add(materialId);
				}
			}
		}
		if(materialIds.size() > 0){
			Map<Object, DynamicObject>  materialMap = BusinessDataServiceHelper.loadFromCache("bd_material"
					,"id,farmproducts,deductiblerate",new QFilter[]{
							new QFilter("id", QCP.in,materialIds)
					});
			for(Entry<Object, DynamicObject> entrySet : materialMap.entrySet()) {
				DynamicObject material = entrySet.getValue();
				boolean isFarmproducts = material.getBoolean("farmproducts");
				if(isFarmproducts){
					farmRate.put(material.getLong("id"),material.getBigDecimal("deductiblerate"));
				}
			}
		}
		return farmRate;
	}

	/**设置农产品物料生成的应付单 抵扣率*/
	public void farmDeductibleRate(DynamicObject targetBill,Map<Long,BigDecimal> farmRate){
		// A line whose deductible rate is already non-zero is left alone. Otherwise the farm rate
		// of its material is used, and without one the line's tax rate is copied. For example, a
		// rate of 0 on a non-farm material with a tax rate of 9 becomes 9.
		DynamicObjectCollection entry = targetBill.getDynamicObjectCollection("detailentry");
		for(DynamicObject row:entry){
			BigDecimal deductibleRate = row.getBigDecimal("deductiblerate");
			if(deductibleRate != null && deductibleRate.compareTo(BigDecimal.ZERO) != 0){
				continue;
			}
			Long materialId = row.getLong("material.id");
			if(materialId != null && materialId != 0){
				deductibleRate= farmRate.get(materialId);
			}
			if(deductibleRate != null){
				row.set("deductiblerate",deductibleRate);
			}else{
				row.set("deductiblerate",row.getBigDecimal("taxrate"));
			}
		}
	}

	/** 计算应付体 分录价税合计*/
	private void calculateAmt(String srcMainTypeName,DynamicObject finApBill,DynamicObject[] needMatchSplitSchemes){
		// Recomputes every detail line with a price calculator chosen from the bill's tax and
		// entry flags. Each result is converted to base currency and written back to the line, and
		// the lines are summed into the header totals. The payment plan is then rebuilt. This runs
		// once or twice per bill from afterConvert, so every step must give the same result when
		// repeated.
		Boolean isbasedonamt = finApBill.getBoolean("payproperty.isbasedonamt");
		//初始化本位币精度
		//获取主表本位币精度
		DynamicObject bascur = finApBill.getDynamicObject("basecurrency");
		int baseprecision=bascur.getInt("amtprecision");
		//获取主表币别精度
		int precision = finApBill.getInt("currency.amtprecision");
		//分录-----------------
		DynamicObjectCollection entries = finApBill.getDynamicObjectCollection("detailentry");
		//是否含税
		boolean includeTax = finApBill.getBoolean("isincludetax");
		//是否价税合计录入
		boolean isPriceTotal = finApBill.getBoolean("ispricetotal");
		//汇率
		BigDecimal exchangeRate = finApBill.getBigDecimal("exchangerate");
		//汇率转换规则
		String quotation = finApBill.getString("quotation");
		// A zero exchange rate forces quotation "0", the multiply path. The base amounts then come
		// out as 0 instead of dividing by zero in the indirect branch of updateFin.
		if(exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
			quotation = "0";
		}
		PriceLocalCalculator localCalculator = null;
		IPriceCalculate calculator = null;
		//应付合计
		BigDecimal payableAmount = BigDecimal.ZERO;
		//金额-本币
		BigDecimal amountbase = BigDecimal.ZERO;
		//本币价税合计
		BigDecimal pricetaxtotalbase = BigDecimal.ZERO;
		//金额
		BigDecimal amount = BigDecimal.ZERO;
		//税额
		BigDecimal tax = BigDecimal.ZERO;
		//税额-本币
		BigDecimal taxLocAmt = BigDecimal.ZERO;
		//未核销金额
		BigDecimal unVerifyAmount = BigDecimal.ZERO;
		//未结算金额
		BigDecimal unSettleAmount = BigDecimal.ZERO;
		//调整单金额
		BigDecimal adjustamt = BigDecimal.ZERO;
		//调整单金额-本币
		BigDecimal adjustamtlocal = BigDecimal.ZERO;
		// Each line either takes the gift branch, which only fills quantities, or gets a
		// calculator. A calculator line is converted to base currency, written back, and added to
		// the running totals.
		for (DynamicObject entry : entries) {
			//是否赠品
			boolean isPresent = entry.getBoolean("ispresent");
			//单价
			BigDecimal price = entry.getBigDecimal("price");
			//含税单价
			BigDecimal priceTax = entry.getBigDecimal("pricetax");
			//价税合计录入且为赠品，单价或含税单价不为0时不计算金额，只设置数量
			if (isPriceTotal && isPresent && (BigDecimal.ZERO.compareTo(price) != 0 || BigDecimal.ZERO.compareTo(priceTax) != 0) ) {
				//数量
				BigDecimal quantity = entry.getBigDecimal("quantity");
				if(quantity == null) {
					quantity = BigDecimal.ZERO;
				}
				//单位转换率
				BigDecimal covertRate = entry.getBigDecimal("e_unitconvertrate");
				DynamicObject material = entry.getDynamicObject("material");
				DynamicObject measureUnit = entry.getDynamicObject("measureunit");
				DynamicObject baseUnit = null;
				// Without a measure unit, the material's base unit is used, and a missing
				// conversion becomes 1. The stored conversion rate and base quantity are
				// overwritten only when they are null or 0, so values that are already mapped
				// survive.
				if(!ObjectUtils.isEmpty(material)) {
					baseUnit = material.getDynamicObject("baseunit");
					entry.set("e_baseunit",baseUnit);
					if(measureUnit == null) {
						measureUnit = baseUnit;
					}
					covertRate=InitConvertHelper.getUnitRateConv(material.getLong("id"),measureUnit.getLong("id"),baseUnit.getLong("id"));
					covertRate = covertRate == null?BigDecimal.ONE:covertRate;
				}else {
					//如果物料为空，则设置单位转换率为1,不需要设置单位换算率
					covertRate = BigDecimal.ONE;
				}
				BigDecimal e_unitcoefficient = entry.getBigDecimal("e_unitconvertrate");
				if(e_unitcoefficient == null || e_unitcoefficient.compareTo(BigDecimal.ZERO) == 0) {
					entry.set("e_unitconvertrate",covertRate);
				}
				BigDecimal e_baseunitqty = entry.getBigDecimal("e_baseunitqty");
				if(e_baseunitqty == null || e_baseunitqty.compareTo(BigDecimal.ZERO) == 0) {
					//设置基本单位数量
					entry.set("e_baseunitqty",InitConvertHelper.getBaseunitqty(quantity,covertRate,baseUnit));
				}

				entry.set("unverifyquantity", quantity);
				//未结算基本单位数量
				BigDecimal e_unverifybaseqty = entry.getBigDecimal("e_unverifybaseqty");
				// A non-zero unverified base quantity is kept, and the line is not processed
				// further.
				if(e_unverifybaseqty != null && e_unverifybaseqty.compareTo(BigDecimal.ZERO) != 0) {
					continue;
				}
				entry.set("e_unverifybaseqty",InitConvertHelper.getBaseunitqty(entry.getBigDecimal("unverifyquantity"),covertRate,baseUnit));
				continue;
			}

			//数量
			BigDecimal qty = entry.getBigDecimal("quantity");
			//税率
			BigDecimal taxRate = entry.getBigDecimal("taxrate");
			//优惠方式
			String discountMode = entry.getString("discountmode");
			//优惠率(%)
			BigDecimal discountRate = entry.getBigDecimal("discountrate");
			//调整金额（凑整）
			BigDecimal eAdjustamount = entry.getBigDecimal("e_adjustamount");
			//优惠额
			BigDecimal discountAmt = entry.getBigDecimal("discountamount");
			//按金额结算 && 源单为ap_busbill
			if(isbasedonamt != null && isbasedonamt && "ap_busbill".equals(srcMainTypeName)){
				/**
				 *优惠价需要统一为按百分比
				 */
				if("PERUNIT".equals(discountMode)){
					// A per-unit discount is turned into a percentage of the unit price it is taken
					// from (with tax when tax-inclusive, else without), at 4 decimals and always
					// positive. For example, 5 off a price of 50 gives 10.0000.
					discountMode = "PERCENT";
					entry.set("discountmode",discountMode);
					if(includeTax){
						discountRate = discountRate.multiply(new BigDecimal(100)).divide(entry.getBigDecimal("pricetax"),4, RoundingMode.HALF_UP);
					}else{
						discountRate = discountRate.multiply(new BigDecimal(100)).divide(entry.getBigDecimal("price"),4,RoundingMode.HALF_UP);
					}
					if(BigDecimal.ZERO.compareTo(discountRate)>0){
						discountRate = discountRate.negate();
					}
					entry.set("discountrate",discountRate);
				}
				// From here the line's tax-inclusive flag is passed to the calculator.
				if(includeTax){
					//价税合计
					BigDecimal e_pricetaxtotal = entry.getBigDecimal("e_pricetaxtotal");
					calculator = new PriceTaxTotalCalculator(qty,e_pricetaxtotal,taxRate,discountMode, discountRate, precision, eAdjustamount,includeTax,discountAmt);
				}else{
					//金额
					BigDecimal e_amount = entry.getBigDecimal("e_amount");
					calculator = new PriceTotalCalculator(qty, e_amount, taxRate, discountMode, discountRate, precision, eAdjustamount,discountAmt);
				}
			}else{
				/**
				 * 1.含税价金额为空， 不含税单价和含税单价由价税合计动态计算
				 * 2.不含税单价与不含税价金额其中一个为空，则由另外两个动态计算得到
				 */
				// 是否含税-true && 是否直接输入价税合计 -false
				if(includeTax && !isPriceTotal ){
					//含税单价
					BigDecimal taxUnitPrice = entry.getBigDecimal("pricetax");
					calculator = new TaxUnitPriceCalculator(qty, taxUnitPrice, taxRate, discountMode, discountRate, precision,eAdjustamount,discountAmt);
				}else if(!includeTax && !isPriceTotal){
					//不含税单价
					BigDecimal unitPrice = entry.getBigDecimal("price");
					calculator = new UnitPriceCalculator(qty, unitPrice, taxRate, discountMode, discountRate, precision,eAdjustamount,discountAmt);
				}else if(!includeTax && isPriceTotal){
					//不含税金额
					BigDecimal entryAmount = entry.getBigDecimal("e_amount");
					calculator = new PriceTotalCalculator(qty, entryAmount, taxRate, discountMode, discountRate, precision,eAdjustamount,discountAmt);
				}else if(includeTax && isPriceTotal){
					//价税合计
					BigDecimal entryPriceTaxTotal = entry.getBigDecimal("e_pricetaxtotal");
					calculator = new PriceTaxTotalCalculator(qty,entryPriceTaxTotal,taxRate,discountMode, discountRate, precision, eAdjustamount, discountAmt);
				}
			}
			// The chosen calculator is wrapped so that every figure is also produced in base
			// currency at base precision, using the bill's rate and quotation.
			localCalculator = new PriceLocalCalculator(calculator,exchangeRate, baseprecision,quotation);
			localCalculator.calculate();
			//金额-本币
			BigDecimal e_amountbase = localCalculator.getAmountlocal();
			//价税合计-本币
			BigDecimal e_pricetaxtotalbase = localCalculator.getPricetaxtotallocal();
			//价税合计
			BigDecimal e_pricetaxtotal = localCalculator.getPricetaxtotal();
			//金额
			BigDecimal e_amount = localCalculator.getAmount();
			//税额
			BigDecimal e_tax = localCalculator.getTax();
			//税额-本币
			BigDecimal e_taxLoc = localCalculator.getTaxlocal();

			// The unverified total sums tax-exclusive amounts, while the payable and unsettled
			// totals sum price-and-tax totals.
			amountbase = amountbase.add(e_amountbase);
			//本币价税合计
			pricetaxtotalbase = pricetaxtotalbase.add(e_pricetaxtotalbase);
			//应付合计
			payableAmount = payableAmount.add(e_pricetaxtotal);
			//金额
			amount = amount.add(e_amount);
			//税额
			tax = tax.add(e_tax);
			//税额-本币
			taxLocAmt = taxLocAmt.add(e_taxLoc);
			//未核销金额
			unVerifyAmount = unVerifyAmount.add(e_amount);
			//未结算金额
			unSettleAmount = unSettleAmount.add(e_pricetaxtotal);
			//调整单金额
			adjustamt = adjustamt.add(localCalculator.getAdjustamt());
			//调整单金额-本币
			adjustamtlocal = adjustamtlocal.add(localCalculator.getAdjustamtlocal());

			//设置单价，含税单价
			entry.set("price",localCalculator.getUnitprice());
			entry.set("pricetax",localCalculator.getTaxunitprice());
			entry.set("actprice",localCalculator.getActunitprice());
			entry.set("actpricetax",localCalculator.getActtaxunitprice());
			entry.set("discountamount",localCalculator.getDiscountamount());
			entry.set("discountlocalamt",localCalculator.getDiscountamountlocal());
			//设置金额
			entry.set("e_amount", e_amount);
			//设置金额-本币
			entry.set("e_amountbase", e_amountbase);
			//设置税额
			entry.set("e_tax",e_tax);
			//设置税额-本币
			entry.set("e_taxlocalamt",e_taxLoc);
			//设置价税合计
			entry.set("e_pricetaxtotal",e_pricetaxtotal);
			//锁定金额为价税合计
			entry.set("unlockamt",localCalculator.getPricetaxtotal());
			//未结算金额原币
			entry.set("unsettleamt",localCalculator.getPricetaxtotal());
			//未开票金额
			entry.set("e_uninvoicedamt",localCalculator.getPricetaxtotal());
			//未核销金额,金额
			entry.set("e_unverifyamount",e_amount);
			//价税合计，本位币
			entry.set("e_pricetaxtotalbase",e_pricetaxtotalbase);
			//设置未结算金额，本位币
			entry.set("unsettleamtbase", e_pricetaxtotalbase);
			//设置调整金额
			entry.set("e_adjustamount",localCalculator.getAdjustamt());
			//设置调整单金额-本位币
			entry.set("e_adjustlocalamt",localCalculator.getAdjustamtlocal());

			//数量
			BigDecimal quantity = entry.getBigDecimal("quantity");
			if(quantity == null) {
				quantity = BigDecimal.ZERO;
			}
			//单位转换率
			BigDecimal covertRate = entry.getBigDecimal("e_unitconvertrate");
			DynamicObject material = entry.getDynamicObject("material");
			DynamicObject measureUnit = entry.getDynamicObject("measureunit");
			DynamicObject baseUnit = null;
			// The same unit rules as the gift branch apply: the conversion rate and base quantity
			// are filled only when empty, and the unverified quantity is always reset to the line
			// quantity.
			if(!ObjectUtils.isEmpty(material)) {
				baseUnit = material.getDynamicObject("baseunit");
				entry.set("e_baseunit",baseUnit);
				if(measureUnit == null) {
					measureUnit = baseUnit;
				}
				covertRate=InitConvertHelper.getUnitRateConv(material.getLong("id"),measureUnit.getLong("id"),baseUnit.getLong("id"));
				covertRate = covertRate == null?BigDecimal.ONE:covertRate;
			}else {
				//如果物料为空，则设置单位转换率为1,不需要设置单位换算率
				covertRate = BigDecimal.ONE;
			}
			BigDecimal e_unitcoefficient = entry.getBigDecimal("e_unitconvertrate");
			if(e_unitcoefficient == null || e_unitcoefficient.compareTo(BigDecimal.ZERO) == 0) {
				entry.set("e_unitconvertrate",covertRate);
			}
			BigDecimal e_baseunitqty = entry.getBigDecimal("e_baseunitqty");
			if(e_baseunitqty == null || e_baseunitqty.compareTo(BigDecimal.ZERO) == 0) {
				//设置基本单位数量
				entry.set("e_baseunitqty",InitConvertHelper.getBaseunitqty(quantity,covertRate,baseUnit));
			}

			entry.set("unverifyquantity", quantity);
			//未结算基本单位数量
			BigDecimal e_unverifybaseqty = entry.getBigDecimal("e_unverifybaseqty");
			if(e_unverifybaseqty != null && e_unverifybaseqty.compareTo(BigDecimal.ZERO) != 0) {
				continue;
			}
			entry.set("e_unverifybaseqty",InitConvertHelper.getBaseunitqty(entry.getBigDecimal("unverifyquantity"),covertRate,baseUnit));
		}
		//应付金额合计
		finApBill.set("pricetaxtotal",payableAmount);
		//应付金额合计未开票金额
		finApBill.set("uninvoicedamt",payableAmount);
		//本币价税合计
		finApBill.set("pricetaxtotalbase",pricetaxtotalbase);
		//主表金额合计
		finApBill.set("amount",amount);
		//主表金额-本币
		finApBill.set("amountbase",amountbase);
		//税额
		finApBill.set("tax",tax);
		//税额-本币
		finApBill.set("taxlocamt",taxLocAmt);
		//未核销金额
		finApBill.set("unverifyamount",unVerifyAmount);
		//未结算金额
		finApBill.set("unsettleamount",unSettleAmount);
		//未结算金额本位币
		finApBill.set("unsettleamountbase",pricetaxtotalbase);
		//主表调整单金额
		finApBill.set("adjustamount",adjustamt);
		//主表调整单金额-本币
		finApBill.set("adjustlocalamt",adjustamtlocal);

		/**根据分录拆分依据匹配拆分方案*/
		DynamicObject matchSplitScheme = PlanSplitSchemeServiceHelper.matchSingleScheme(finApBill, needMatchSplitSchemes);
		// A matching split scheme rebuilds the payment plan through ApPlanSplitAndBuilder. Only
		// the other path goes through updateFin, which can also fill an empty due date.
		if(matchSplitScheme != null) {
			finApBill.set("splitscheme",matchSplitScheme);
			/**按拆分方案重建付款计划*/
			ApPlanSplitAndBuilder.splitAndBuild(finApBill,matchSplitScheme);
		}else {
			/**计划体行计算*/
			List<PlanRow> planList = calculatePlanRow(finApBill);
			updateFin(planList,finApBill,baseprecision,precision,quotation);
		}

	}
	/**根据付款计划更新单据*/
	private void updateFin(List<PlanRow> planRows, DynamicObject finAPBill, int baseprecision, int amtprecision,String quotation) {
		/**到期日取计划体最大的应付日期，如果单据没值则赋值*/
		Date planMaxDuedate = null;
		// Replaces the plan entry with one row per PlanRow. Each amount is rounded to the currency
		// precision and its base amount is derived from the quotation. The last row absorbs any
		// rounding gap, so plan sums equal the header totals. The bill's due date is then filled
		// from the latest plan date if it is empty.
		DynamicObject settlementType = finAPBill.getDynamicObject("settlementtype");
		BigDecimal amt = BigDecimal.ZERO;
		BigDecimal amtLoc = BigDecimal.ZERO;
		BigDecimal rate = finAPBill.getBigDecimal("exchangerate");
		DynamicObjectCollection planEntryDatas = finAPBill.getDynamicObjectCollection("planentity");
		// Old plan rows are dropped first, so running calculateAmt twice does not duplicate them.
		planEntryDatas.clear();
		for (int i = 0; i < planRows.size(); i++) {
			EntryProp prop = (EntryProp) EntityMetadataCache.getDataEntityType("ap_finapbill").findProperty("planentity");
			DynamicObjectType dt = prop.getDynamicCollectionItemPropertyType();
			DynamicObject planEntry = new DynamicObject(dt);
			PlanRow planRow = planRows.get(i);
			Date palnDuedate = planRow.getDueDate();
			//金额
			BigDecimal planAmt = planRow.getPlanAmt().setScale(amtprecision,RoundingMode.HALF_UP);
			//金额-本位币
			BigDecimal planAmtLoc = BigDecimal.ZERO;
			// Quotation "0" multiplies by the rate, and any other quotation divides by it. For
			// example, 100 at a rate of 7.1 with base precision 2 gives 710.00 when multiplying
			// and 14.08 when dividing.
			if(quotation.equals("0")) {
				//直接汇率 乘 汇率
				planAmtLoc = planAmt.multiply(rate).setScale(baseprecision,RoundingMode.HALF_UP);
			}else {
				//间接汇率 除以 汇率
				planAmtLoc = planAmt.divide(rate,baseprecision,RoundingMode.HALF_UP);
			}
			//计算当前价税合计
			amt = amt.add(planAmt.setScale(amtprecision,BigDecimal.ROUND_HALF_UP));
			//计算当前本位币价税金额
			amtLoc = amtLoc.add(planAmtLoc.setScale(baseprecision,BigDecimal.ROUND_HALF_UP));

			//判断是否最后一行
			if(i == planRows.size()-1){
				//应付单的价税合计
				BigDecimal pricetaxtotal = finAPBill.getBigDecimal("pricetaxtotal");
				//应付单的本位币价税合计
				BigDecimal pricetaxtotalbase = finAPBill.getBigDecimal("pricetaxtotalbase");
				//如果累计金额大于价税合计，则最后一行扣差
				if(amt.compareTo(pricetaxtotal) > 0){
					BigDecimal price = amt.subtract(pricetaxtotal);
					planAmt = planAmt.subtract(price);
				}
				//如果累计金额小于价税合计，则最后一行补差
				else if(amt.compareTo(pricetaxtotal) < 0){
					BigDecimal price = pricetaxtotal.subtract(amt);
					planAmt = planAmt.add(price);
				}

				//如果累计本位币金额大于本位币价税合计，则最后一行扣差
				if(amtLoc.compareTo(pricetaxtotalbase) > 0){
					BigDecimal priceLoc = amtLoc.subtract(pricetaxtotalbase);
					planAmtLoc = planAmtLoc.subtract(priceLoc);
				}
				//如果累计本位币金额小于本位币价税合计，则最后一行补差
				else if(amtLoc.compareTo(pricetaxtotalbase) < 0){
					BigDecimal priceLoc = pricetaxtotalbase.subtract(amtLoc);
					planAmtLoc = planAmtLoc.add(priceLoc);
				}
			}
			// Rows are numbered from 1. The locked and unsettled amounts start equal to the
			// planned amount, and each row gets the bill's settlement type and is unfrozen.
			planEntry.set("seq", i + 1);
			//设置计划应付价税合计
			planEntry.set("planpricetax",planAmt);
			//设置计划锁定金额
			planEntry.set("unplanlockamt",planAmt);
			//设置未结算金额
			planEntry.set("unplansettleamt",planAmt);
			//设置计划价税合计（本位币）
			planEntry.set("planpricetaxloc",planAmtLoc);
			//设置未结算金额（本位币）
			planEntry.set("unplansettlelocamt",planAmtLoc);
			//设置计划应付日期
			planEntry.set("planduedate",palnDuedate);
			//设置计划结算方式
			planEntry.set("plansettletype",settlementType);
			planEntry.set("e_freezestate","unfreeze");
			//记录最大的计划应付日期
			if(planMaxDuedate == null) {
				planMaxDuedate = palnDuedate;
			}else {
				if(palnDuedate != null) {
					planMaxDuedate = palnDuedate.after(planMaxDuedate)?palnDuedate:planMaxDuedate;
				}
			}
			planEntryDatas.add(planEntry);
		}
		// A due date already on the bill is never overwritten here.
		if(planMaxDuedate != null && finAPBill.getDate("duedate") == null) {
			finAPBill.set("duedate",planMaxDuedate);
		}
	}

	/**付款计划计算*/
	protected List<PlanRow> calculatePlanRow(DynamicObject finApBill){
		// Uses the bill's terms date, or asks the service for one and stores it on the bill before
		// the plan rows are calculated from it.
		FinPlanRowService planRowService = new FinPlanRowService();
		Date termsDate = finApBill.getDate("termsdate");
		if(termsDate == null) {
			termsDate = planRowService.getTermsDate(finApBill);
			finApBill.set("termsdate",termsDate);
		}
		List<PlanRow> list = planRowService.calculatePlanRows(finApBill,termsDate);
		return list;
	}

	/**
	 * 该事件触发条件: 每找到一张源单之后、生成目标单之前触发
	 * 事件动作：在构建上游单据下推SQL过滤条件后被调用
	 * 目标：可增加对上游单据过滤条件
	 */
	@Override
	public void afterBuildDrawFilter(AfterBuildDrawFilterEventArgs e) {
		// Keeps the base class's draw filter unchanged.
		super.afterBuildDrawFilter(e);
	}

	/**
	 * 按源单类型构建往来户和币别过滤条件
	 */
	private List<QFilter> buildSrcBillExtFilters(DynamicObject finBill, String srcEntityKey) {

		// Chooses the counterparty and currency field names used by the given source type. Other
		// source types get an empty list. A bill without a counterparty or currency adds a null
		// filter in that slot, which andFilter skips.
		LinkedList<QFilter> extFilters = new LinkedList<>();
		String srcAsstactName;
		String srcCurrencyName;
		switch (srcEntityKey) {
			case "ap_busbill":
				srcAsstactName = "asstact";
				srcCurrencyName = "currency";
				break;
			case "pm_purorderbill":
			case "im_purinbill":
			case "im_purreceivebill":
			case "conm_purcontract":
				srcAsstactName = "supplier";
				srcCurrencyName = "settlecurrency";
				break;
			default:
				return extFilters;
		}
		DynamicObject asstact = finBill.getDynamicObject("asstact");
		DynamicObject currency = finBill.getDynamicObject("currency");
		QFilter asstactFilter = asstact != null ? new QFilter(srcAsstactName, QCP.equals, asstact.getPkValue()) : null;
		QFilter currencyFilter = currency != null ? new QFilter(srcCurrencyName, QCP.equals, currency.getPkValue()) : null;
		extFilters.add(asstactFilter);
		extFilters.add(currencyFilter);
		return extFilters;
	}

	/**
	 * ANDs every non-null filter onto baseFilter. If baseFilter is null, the first non-null filter
	 * is copied as the start. The result is null only when baseFilter and all filters are null.
	 */
	private QFilter andFilter(QFilter baseFilter, Collection<QFilter> filters) {
		QFilter andFilter = baseFilter;
		for (QFilter filter : filters) {
			if (andFilter == null && filter != null) {
				andFilter = filter.copy();
			}else if (andFilter != null && filter != null) {
				andFilter = andFilter.and(filter);
			}
		}
		return andFilter;
	}

	/**
	 * 判断转换规则中到期日是否没有指定取值逻辑
	 * @return true 没有指定  false 有指定
	 */
	private boolean judgeAssginDueDate(){
		// Returns true when any mapping targets duedate with nothing behind it: a SourceField
		// mapping with no source key, or another mapping type with no formula. Returns false when
		// no mapping targets duedate at all.
		boolean flag = false;
		List<FieldMapItem> fieldMaps = this.getRule().getFieldMapPolicy().getFieldMaps();
		for(FieldMapItem field : fieldMaps){
			String targetFieldKey = field.getTargetFieldKey();
			if("duedate".equals(targetFieldKey) &&
					("SourceField".equals(field.getConvertType()) && ObjectUtils.isEmpty(field.getSourceFieldKey())
							|| !"SourceField".equals(field.getConvertType()) && ObjectUtils.isEmpty(field.getFormula()))){
				flag = true;
			}
		}
		return flag;
	}

}
