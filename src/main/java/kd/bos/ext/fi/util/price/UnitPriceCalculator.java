/*
 * Discounts the given tax-excluded price, extends it by qty and adds the adjustment to get the
 * amount. Tax is rounded separately from that amount.
 */
package kd.bos.ext.fi.util.price;

import java.math.BigDecimal;

/**
 * 由单价（不含税）计算：金额 = 实际单价 * 数量 + 调整金额，税额 = 金额 * 税率，价税合计 = 金额 + 税额。
 */
public class UnitPriceCalculator extends AbstractPriceCalculator {

	private final BigDecimal price;

	public UnitPriceCalculator(BigDecimal qty, BigDecimal price, BigDecimal taxRate, String discountMode,
			BigDecimal discountRate, int precision, BigDecimal adjustamt, BigDecimal discountAmt) {
		super(qty, taxRate, discountMode, discountRate, precision, adjustamt, discountAmt);
		this.price = price;
	}

	@Override
	public void calculate() {
		BigDecimal actPrice = discount(price);
		// Example: price 100 with a PERUNIT discount of 5 and qty 3 gives 95 * 3 = 285.00.
		BigDecimal total = round(actPrice.multiply(qty));
		amount = total.add(adjustamt);
		tax = round(amount.multiply(taxRate));
		pricetaxtotal = amount.add(tax);
		setPrices(price, actPrice, false, total);
	}
}
