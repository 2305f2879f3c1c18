/*
 * Base for the price calculators. A subclass's calculate() sets amount, tax and pricetaxtotal
 * itself, then passes its driving price before and after discount to setPrices. setPrices derives
 * the other three unit prices and discountamount from those two. discount and undiscount convert
 * between list and actual price according to discountMode, and addTax and removeTax convert
 * between tax-excluded and tax-included prices. Unit prices keep 10 decimal places while money
 * values are rounded to precision. Every getter except getAdjustamt returns null until calculate()
 * has run.
 */
package kd.bos.ext.fi.util.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 价格计算器的公共部分：输入、折扣规则、含税与不含税单价的换算及取值方法。
 * 折扣方式 "PERCENT" 按折扣率(%)、"PERUNIT" 按每单位折扣，其他方式按整行折扣额；
 * 折扣均作用于驱动单价（由哪个单价驱动就折哪个单价）。
 */
public abstract class AbstractPriceCalculator implements IPriceCalculate {

	/** 单价保留的小数位 */
	protected static final int PRICE_SCALE = 10;

	protected static final BigDecimal HUNDRED = new BigDecimal(100);

	/**
	 * A zero quantity switches each per-unit step onto a path that avoids dividing by it.
	 */
	protected final BigDecimal qty;
	/** 税率，已由百分数换成小数 */
	protected final BigDecimal taxRate;
	protected final String discountMode;
	/**
	 * Under PERCENT this is a percentage such as 10, under PERUNIT an amount per unit, and in
	 * other modes it is not read.
	 */
	protected final BigDecimal discountRate;
	protected final int precision;
	/**
	 * Price-driven calculators add this to the extended line total; total-driven ones subtract it
	 * before dividing by qty.
	 */
	protected final BigDecimal adjustamt;
	/** 整行折扣额（其他折扣方式时使用） */
	protected final BigDecimal discountAmt;

	/**
	 * Results of calculate(); null until it runs.
	 */
	protected BigDecimal unitprice;
	protected BigDecimal taxunitprice;
	protected BigDecimal actunitprice;
	protected BigDecimal acttaxunitprice;
	protected BigDecimal discountamount;
	protected BigDecimal amount;
	protected BigDecimal tax;
	protected BigDecimal pricetaxtotal;

	protected AbstractPriceCalculator(BigDecimal qty, BigDecimal taxRate, String discountMode, BigDecimal discountRate,
			int precision, BigDecimal adjustamt, BigDecimal discountAmt) {
		this.qty = qty;
		// A percentage such as 13 becomes 0.13; the unscaled divide cannot throw because dividing
		// by 100 always terminates.
		this.taxRate = taxRate.divide(HUNDRED);
		this.discountMode = discountMode;
		this.discountRate = discountRate;
		this.precision = precision;
		this.adjustamt = adjustamt;
		this.discountAmt = discountAmt;
	}

	protected boolean isPercent() {
		return "PERCENT".equals(discountMode);
	}

	protected boolean isPerUnit() {
		return "PERUNIT".equals(discountMode);
	}

	protected boolean noQty() {
		return qty.signum() == 0;
	}

	protected BigDecimal round(BigDecimal value) {
		return value.setScale(precision, RoundingMode.HALF_UP);
	}

	/** 驱动单价减去折扣，得到实际单价 */
	protected BigDecimal discount(BigDecimal price) {
		if (isPercent()) {
			// Example: price 100 with rate 10 gives 100 * 90 / 100 = 90.0000000000.
			return price.multiply(HUNDRED.subtract(discountRate)).divide(HUNDRED, PRICE_SCALE, RoundingMode.HALF_UP);
		}
		if (isPerUnit()) {
			return price.subtract(discountRate);
		}
		// The line discount is spread over qty: discountAmt 30 and qty 3 take 10 off each unit.
		// With zero qty the price is returned unchanged.
		return noQty() ? price : price.subtract(discountAmt.divide(qty, PRICE_SCALE, RoundingMode.HALF_UP));
	}

	/** 由实际单价反推折扣前的驱动单价 */
	protected BigDecimal undiscount(BigDecimal actPrice) {
		if (isPercent()) {
			BigDecimal factor = HUNDRED.subtract(discountRate);
			// 100% 折扣时无从反推，单价取实际单价
			return factor.signum() == 0 ? actPrice
					: actPrice.multiply(HUNDRED).divide(factor, PRICE_SCALE, RoundingMode.HALF_UP);
		}
		if (isPerUnit()) {
			return actPrice.add(discountRate);
		}
		return noQty() ? actPrice : actPrice.add(discountAmt.divide(qty, PRICE_SCALE, RoundingMode.HALF_UP));
	}

	/** 不含税单价换成含税单价 */
	protected BigDecimal addTax(BigDecimal price) {
		// Example: 100 at a rate of 0.13 gives 113.0000000000.
		return price.multiply(BigDecimal.ONE.add(taxRate)).setScale(PRICE_SCALE, RoundingMode.HALF_UP);
	}

	/** 含税单价换成不含税单价 */
	protected BigDecimal removeTax(BigDecimal price) {
		// Example: 113 at a rate of 0.13 gives 100.0000000000, reversing addTax.
		return price.divide(BigDecimal.ONE.add(taxRate), PRICE_SCALE, RoundingMode.HALF_UP);
	}

	/**
	 * 设置四个单价及折扣额。listPrice/actPrice 为折扣前/后的驱动单价，taxIncluded 表示其是否含税；
	 * discountedTotal 为驱动单价口径的折后合计（不含调整金额）。数量为 0 时单价均为 0。
	 */
	protected void setPrices(BigDecimal listPrice, BigDecimal actPrice, boolean taxIncluded, BigDecimal discountedTotal) {
		if (noQty()) {
			// All four prices become zero at scale 10, whatever the driving prices were.
			BigDecimal zero = BigDecimal.ZERO.setScale(PRICE_SCALE);
			unitprice = zero;
			taxunitprice = zero;
			actunitprice = zero;
			acttaxunitprice = zero;
		} else if (taxIncluded) {
			taxunitprice = listPrice.setScale(PRICE_SCALE, RoundingMode.HALF_UP);
			acttaxunitprice = actPrice.setScale(PRICE_SCALE, RoundingMode.HALF_UP);
			unitprice = removeTax(listPrice);
			actunitprice = removeTax(actPrice);
		} else {
			unitprice = listPrice.setScale(PRICE_SCALE, RoundingMode.HALF_UP);
			actunitprice = actPrice.setScale(PRICE_SCALE, RoundingMode.HALF_UP);
			taxunitprice = addTax(listPrice);
			acttaxunitprice = addTax(actPrice);
		}
		// Outside PERCENT and PERUNIT the given line discount is reported as is, even when qty is
		// zero.
		if (!isPercent() && !isPerUnit()) {
			discountamount = discountAmt;
		} else if (noQty()) {
			discountamount = BigDecimal.ZERO.setScale(precision);
		} else {
			// Worked example: list 100, qty 3 and discountedTotal 270 give 300.00 - 270 = 30. The
			// discount is expressed in the driving price's tax basis.
			discountamount = round(listPrice.multiply(qty)).subtract(discountedTotal);
		}
	}

	@Override
	public BigDecimal getUnitprice() {
		return unitprice;
	}

	@Override
	public BigDecimal getTaxunitprice() {
		return taxunitprice;
	}

	@Override
	public BigDecimal getActunitprice() {
		return actunitprice;
	}

	@Override
	public BigDecimal getActtaxunitprice() {
		return acttaxunitprice;
	}

	@Override
	public BigDecimal getDiscountamount() {
		return discountamount;
	}

	@Override
	public BigDecimal getAmount() {
		return amount;
	}

	@Override
	public BigDecimal getTax() {
		return tax;
	}

	@Override
	public BigDecimal getPricetaxtotal() {
		return pricetaxtotal;
	}

	@Override
	public BigDecimal getAdjustamt() {
		return adjustamt;
	}
}
