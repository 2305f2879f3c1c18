package kd.bos.ext.fi.fa.business.util;

/**
 * 单据工具类
 *
 */
public class BillUtil {

	private BillUtil() {
	}

	/**
	 * 以逗号拼接字段名，如 comma("id", "value") 得 "id,value"
	 */
	public static String comma(String... names) {
		return String.join(",", names);
	}
}
