/*
 * Starts from the tax-included total. It splits tax out of that total and takes the actual
 * tax-included unit price from the total less the adjustment. It then reverses the discount to get
 * the list price and hands both prices to setPrices.
 */
package kd.bos.ext.fi.util.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 由价税合计计算：税额 = 价税合计 * 税率 / (1 + 税率)，金额 = 价税合计 - 税额；
 * 实际含税单价 = (价税合计 - 调整金额) / 数量，含税单价由折扣反推。
 */
public class PriceTaxTotalCalculator extends AbstractPriceCalculator {

	private final BigDecimal totalPriceTax;
	/** 单位折扣（PERUNIT）是否含税 */
	private final boolean perUnitIncludeTax;

	/**
	 * This shorter form treats a PERUNIT discount as tax-included.
	 */
	public PriceTaxTotalCalculator(BigDecimal qty, BigDecimal pricetaxtotal, BigDecimal taxRate, String discountMode,
			BigDecimal discountRate, int precision, BigDecimal adjustamt, BigDecimal discountAmt) {
		this(qty, pricetaxtotal, taxRate, discountMode, discountRate, precision, adjustamt, true, discountAmt);
	}

	public PriceTaxTotalCalculator(BigDecimal qty, BigDecimal pricetaxtotal, BigDecimal taxRate, String discountMode,
			BigDecimal discountRate, int precision, BigDecimal adjustamt, boolean perUnitIncludeTax,
			BigDecimal discountAmt) {
		super(qty, taxRate, discountMode, discountRate, precision, adjustamt, discountAmt);
		this.totalPriceTax = pricetaxtotal;
		this.perUnitIncludeTax = perUnitIncludeTax;
	}

	@Override
	public void calculate() {
		pricetaxtotal = totalPriceTax;
		// Example: 113 at 13% gives 113 * 0.13 / 1.13 = 13.00 of tax, leaving an amount of 100.00.
		tax = pricetaxtotal.multiply(taxRate).divide(BigDecimal.ONE.add(taxRate), precision, RoundingMode.HALF_UP);
		amount = pricetaxtotal.subtract(tax);
		BigDecimal total = pricetaxtotal.subtract(adjustamt);
		// With zero qty, setPrices zeroes all four prices in any case.
		BigDecimal actTaxPrice = noQty() ? BigDecimal.ZERO : total.divide(qty, PRICE_SCALE, RoundingMode.HALF_UP);
		BigDecimal taxPrice;
		if (isPerUnit() && !perUnitIncludeTax) {
			// 不含税的单位折扣加在不含税单价上
			taxPrice = addTax(removeTax(actTaxPrice).add(discountRate));
		} else {
			taxPrice = undiscount(actTaxPrice);
		}
		setPrices(taxPrice, actTaxPrice, true, total);
	}
}
