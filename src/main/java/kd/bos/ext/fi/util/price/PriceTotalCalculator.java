/*
 * Starts from the tax-excluded amount, which is kept exactly as given. Tax is rounded to
 * precision, and the actual unit price is reversed into the list price. setPrices receives both
 * prices as tax-excluded.
 */
package kd.bos.ext.fi.util.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 由金额（不含税）计算：税额 = 金额 * 税率，价税合计 = 金额 + 税额；
 * 实际单价 = (金额 - 调整金额) / 数量，单价由折扣反推。
 */
public class PriceTotalCalculator extends AbstractPriceCalculator {

	private final BigDecimal totalAmount;

	public PriceTotalCalculator(BigDecimal qty, BigDecimal amount, BigDecimal taxRate, String discountMode,
			BigDecimal discountRate, int precision, BigDecimal adjustamt, BigDecimal discountAmt) {
		super(qty, taxRate, discountMode, discountRate, precision, adjustamt, discountAmt);
		this.totalAmount = amount;
	}

	@Override
	public void calculate() {
		amount = totalAmount;
		// Example: an amount of 100.00 at 13% gives a tax of 13.00 and a total of 113.00.
		tax = round(amount.multiply(taxRate));
		pricetaxtotal = amount.add(tax);
		BigDecimal total = amount.subtract(adjustamt);
		// A zero qty gives 0, and setPrices then zeroes every price.
		BigDecimal actPrice = noQty() ? BigDecimal.ZERO : total.divide(qty, PRICE_SCALE, RoundingMode.HALF_UP);
		setPrices(undiscount(actPrice), actPrice, false, total);
	}
}
