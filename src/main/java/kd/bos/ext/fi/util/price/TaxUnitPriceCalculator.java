/*
 * Discounts the given tax-included price and extends it by qty. The total then takes the
 * adjustment, and tax is split out of the result. The undiscounted price is passed to setPrices as
 * the list price.
 */
package kd.bos.ext.fi.util.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 由含税单价计算：价税合计 = 实际含税单价 * 数量 + 调整金额，税额 = 价税合计 * 税率 / (1 + 税率)，
 * 金额 = 价税合计 - 税额。
 */
public class TaxUnitPriceCalculator extends AbstractPriceCalculator {

	private final BigDecimal taxPrice;

	public TaxUnitPriceCalculator(BigDecimal qty, BigDecimal taxPrice, BigDecimal taxRate, String discountMode,
			BigDecimal discountRate, int precision, BigDecimal adjustamt, BigDecimal discountAmt) {
		super(qty, taxRate, discountMode, discountRate, precision, adjustamt, discountAmt);
		this.taxPrice = taxPrice;
	}

	@Override
	public void calculate() {
		BigDecimal actTaxPrice = discount(taxPrice);
		// Example: 113 with a PERCENT discount of 10 gives 101.7, and qty 2 gives 203.40. This
		// total before adjustment is what setPrices uses for the discount amount.
		BigDecimal total = round(actTaxPrice.multiply(qty));
		pricetaxtotal = total.add(adjustamt);
		tax = pricetaxtotal.multiply(taxRate).divide(BigDecimal.ONE.add(taxRate), precision, RoundingMode.HALF_UP);
		amount = pricetaxtotal.subtract(tax);
		setPrices(taxPrice, actTaxPrice, true, total);
	}
}
