/*
 * Wraps another calculator and adds local-currency totals to it. calculate() runs the wrapped
 * calculator first and then converts its money values through toLocal. Unit prices and
 * original-currency values come unchanged from the wrapped calculator. The local getters return
 * null until calculate() runs.
 */
package kd.bos.ext.fi.util.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 运行原币计算器后按汇率折算本位币：报价方式 "1"（间接报价）除以汇率，其他乘以汇率，
 * 按本位币精度四舍五入；本位币税额 = 本位币价税合计 - 本位币金额。
 */
public class PriceLocalCalculator implements IPriceCalculate {

	private final IPriceCalculate calculator;
	private final BigDecimal exchangeRate;
	private final int basePrecision;
	private final String quotation;

	private BigDecimal amountlocal;
	private BigDecimal taxlocal;
	private BigDecimal pricetaxtotallocal;
	private BigDecimal discountamountlocal;
	private BigDecimal adjustamtlocal;

	public PriceLocalCalculator(IPriceCalculate calculator, BigDecimal exchangeRate, int basePrecision, String quotation) {
		this.calculator = calculator;
		this.exchangeRate = exchangeRate;
		this.basePrecision = basePrecision;
		this.quotation = quotation;
	}

	@Override
	public void calculate() {
		// This must run before the conversions below, since they read its results.
		calculator.calculate();
		amountlocal = toLocal(calculator.getAmount());
		pricetaxtotallocal = toLocal(calculator.getPricetaxtotal());
		// Taking tax as the difference keeps amountlocal + taxlocal exactly equal to
		// pricetaxtotallocal, which converting the tax on its own could miss by a rounding unit.
		taxlocal = pricetaxtotallocal.subtract(amountlocal);
		discountamountlocal = toLocal(calculator.getDiscountamount());
		adjustamtlocal = toLocal(calculator.getAdjustamt());
	}

	private BigDecimal toLocal(BigDecimal value) {
		// Example at base precision 2: under quotation "1", 700 at rate 7 gives 100.00; otherwise
		// 100 at rate 7 gives 700.00. Under "1", a zero rate makes divide throw
		// ArithmeticException.
		if ("1".equals(quotation)) {
			return value.divide(exchangeRate, basePrecision, RoundingMode.HALF_UP);
		}
		return value.multiply(exchangeRate).setScale(basePrecision, RoundingMode.HALF_UP);
	}

	@Override
	public BigDecimal getUnitprice() {
		return calculator.getUnitprice();
	}

	@Override
	public BigDecimal getTaxunitprice() {
		return calculator.getTaxunitprice();
	}

	@Override
	public BigDecimal getActunitprice() {
		return calculator.getActunitprice();
	}

	@Override
	public BigDecimal getActtaxunitprice() {
		return calculator.getActtaxunitprice();
	}

	@Override
	public BigDecimal getDiscountamount() {
		return calculator.getDiscountamount();
	}

	@Override
	public BigDecimal getAmount() {
		return calculator.getAmount();
	}

	@Override
	public BigDecimal getTax() {
		return calculator.getTax();
	}

	@Override
	public BigDecimal getPricetaxtotal() {
		return calculator.getPricetaxtotal();
	}

	@Override
	public BigDecimal getAdjustamt() {
		return calculator.getAdjustamt();
	}

	public BigDecimal getAmountlocal() {
		return amountlocal;
	}

	public BigDecimal getTaxlocal() {
		return taxlocal;
	}

	public BigDecimal getPricetaxtotallocal() {
		return pricetaxtotallocal;
	}

	public BigDecimal getDiscountamountlocal() {
		return discountamountlocal;
	}

	public BigDecimal getAdjustamtlocal() {
		return adjustamtlocal;
	}
}
