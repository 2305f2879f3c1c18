/*
 * calculate() does the work and stores the results that the getters read, so it must be called
 * before any getter.
 */
package kd.bos.ext.fi.util.price;

import java.math.BigDecimal;

/**
 * 分录价格计算：由单价、含税单价、金额或价税合计之一算出其余各值。
 */
public interface IPriceCalculate {

	void calculate();

	/** 单价（不含税） */
	BigDecimal getUnitprice();

	/** 含税单价 */
	BigDecimal getTaxunitprice();

	/** 实际单价（折扣后，不含税） */
	BigDecimal getActunitprice();

	/** 实际含税单价（折扣后） */
	BigDecimal getActtaxunitprice();

	/** 折扣额 */
	BigDecimal getDiscountamount();

	/** 金额（不含税） */
	BigDecimal getAmount();

	/** 税额 */
	BigDecimal getTax();

	/** 价税合计 */
	BigDecimal getPricetaxtotal();

	/** 调整金额（凑整） */
	BigDecimal getAdjustamt();
}
