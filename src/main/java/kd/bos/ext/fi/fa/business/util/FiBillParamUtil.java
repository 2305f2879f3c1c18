/*
 * Reads configuration rows from the fa_billparam entity, matched by parameter key, cloud and app,
 * limited to enabled rows and ANDed with any extra filters. queryOne loads a single row and query
 * returns every matching row with more fields. Both throw KDBizException when a key argument is
 * empty, and both log and return null when nothing matches. The typed getters go through
 * getStringValue to queryOne and parse the row's "value" field. They return null, or false for
 * boolean, when the row or value is missing.
 */
package kd.bos.ext.fi.fa.business.util;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * @Description 领域层后台参数工具类
 * 
 *
 */
public class FiBillParamUtil {
	/**
	 * 日志
	 */
	private static Log log = LogFactory.getLog(FiBillParamUtil.class);

	/**
	 * 查询参数数据
	 * 
	 * @param cloudId 云ID
	 * @param appId   应用ID
	 * @param paramKey 参数key
	 * @param customFilters  额外筛选
	 * @return 参数DynamicObject
	 * @see #query(String, String, String, List)
	 */
	public static DynamicObject queryOne(String cloudId, String appId, String paramKey, List<QFilter> customFilters) {
		// All three keys are required. An empty or null one throws before any query runs.
		if (StringUtils.isEmpty(paramKey) || StringUtils.isEmpty(cloudId) || StringUtils.isEmpty(appId)) {
			throw new KDBizException(ResManager.loadKDString("云ID、应用ID、参数key都不能为空。", "FiBillParamUtil_0",
					"bos-ext-fi", new Object[] {}));
		}

		QFilter filter = new QFilter("param", "=", paramKey);
		filter.and("bizcloud", "=", cloudId);
		filter.and("bizapp", "=", appId);
		// A disabled row is filtered out here, so it is reported later the same way as a missing
		// one.
		filter.and("enable", "=", true);
		// A null or empty list adds no condition. Each extra filter narrows the match with AND.
		if (CollectionUtils.isNotEmpty(customFilters)) {
			for (QFilter customFilter : customFilters) {
				filter.and(customFilter);
			}
		}

		// Loads one row with only the value-related fields.
		DynamicObject paramObj = BusinessDataServiceHelper.loadSingle("fa_billparam",
				BillUtil.comma("id", "value", "value_tag", "description", "enable", "syspre"),
				new QFilter[] { filter });

		if (paramObj == null) {
			log.error("根据cloudId[{}]、appId[{}]、paramKey[{}]、customFilters[{}]未找到fa_billparam数据或配置已被禁用！", cloudId,
					appId, paramKey, customFilters);
			// Callers must handle null. No exception is thrown for a missing or disabled
			// parameter.
			return null;
		}

		return paramObj;
	}

	/**
	 * 查询参数数据
	 * 
	 * @param cloudId
	 *            云ID
	 * @param appId
	 *            应用ID
	 * @param paramKey
	 *            参数key
	 * @param customFilters
	 *            额外筛选
	 * @return 参数DynamicObjectCollection
	 * @see #queryOne(String, String, String, List)
	 */
	public static DynamicObjectCollection query(String cloudId, String appId, String paramKey,
			List<QFilter> customFilters) {
		if (StringUtils.isEmpty(paramKey) || StringUtils.isEmpty(cloudId) || StringUtils.isEmpty(appId)) {
			throw new KDBizException(ResManager.loadKDString("云ID、应用ID、参数key都不能为空。", "FiBillParamUtil_0",
					"bos-ext-fi", new Object[] {}));
		}

		QFilter filter = new QFilter("param", "=", paramKey);
		filter.and("bizcloud", "=", cloudId);
		filter.and("bizapp", "=", appId);
		filter.and("enable", "=", true);
		if (CollectionUtils.isNotEmpty(customFilters)) {
			for (QFilter customFilter : customFilters) {
				filter.and(customFilter);
			}
		}

		// Adds org, depreuse and entity to the fields, because several rows may differ by those
		// columns.
		String selectFields = BillUtil.comma("id", "org", "depreuse", "entity", "value", "value_tag", "description",
				"enable", "syspre");
		DynamicObjectCollection paramObjs = QueryServiceHelper.query("fa_billparam", selectFields,
				new QFilter[] { filter });

		// An empty result becomes null, so callers test for null rather than emptiness.
		if (CollectionUtils.isEmpty(paramObjs)) {
			log.error("根据cloudId[{}]、appId[{}]、paramKey[{}]、customFilters[{}]未找到fa_billparam数据或配置已被禁用！", cloudId,
					appId, paramKey, customFilters);
			return null;
		}

		return paramObjs;
	}

	/**
	 * @param cloudId
	 *            云ID
	 * @param appId
	 *            应用ID
	 * @param paramKey
	 *            参数key
	 * @param customFilters
	 *            额外筛选
	 * @param returnTag
	 *            是否返回可读值
	 * @see #queryOne(String, String, String, List)
	 */
	public static String getStringValue(String cloudId, String appId, String paramKey, List<QFilter> customFilters,
			boolean returnTag) {
		DynamicObject paramObj = queryOne(cloudId, appId, paramKey, customFilters);
		// With returnTag true the readable "value_tag" is returned, otherwise the raw "value".
		return paramObj == null ? null : paramObj.getString(returnTag ? "value_tag" : "value");
	}

	/**
	 * @param cloudId
	 *            云ID
	 * @param appId
	 *            应用ID
	 * @param paramKey
	 *            参数key
	 * @param customFilters
	 *            额外筛选
	 * @see #getStringValue(String, String, String, List, boolean)
	 */
	public static Integer getIntegerValue(String cloudId, String appId, String paramKey, List<QFilter> customFilters) {
		String valueStr = getStringValue(cloudId, appId, paramKey, customFilters, false);
		// An empty value gives null, while a non-numeric one such as "12a" throws
		// NumberFormatException.
		return StringUtils.isEmpty(valueStr) ? null : Integer.parseInt(valueStr);
	}

	public static Long getLongValue(String cloudId, String appId, String paramKey, List<QFilter> customFilter) {
		String valueStr = getStringValue(cloudId, appId, paramKey, customFilter, false);
		return StringUtils.isEmpty(valueStr) ? null : Long.parseLong(valueStr);
	}

	public static boolean getBooleanValue(String cloudId, String appId, String paramKey, List<QFilter> customFilter) {
		String valueStr = getStringValue(cloudId, appId, paramKey, customFilter, false);
		// parseBoolean is true only for "true" in any case, so values such as "1" or "yes" read as
		// false.
		return StringUtils.isEmpty(valueStr) ? false : Boolean.parseBoolean(valueStr);
	}

	public static BigDecimal getBigDecimalValue(String cloudId, String appId, String paramKey,
			List<QFilter> customFilter) {
		String valueStr = getStringValue(cloudId, appId, paramKey, customFilter, false);
		// A non-numeric value throws NumberFormatException from the BigDecimal constructor.
		return StringUtils.isEmpty(valueStr) ? null : new BigDecimal(valueStr);
	}

	public static List<String> getListValue(String cloudId, String appId, String paramKey, List<QFilter> customFilter) {
		String valueStr = getStringValue(cloudId, appId, paramKey, customFilter, false);
		// Splits on bare commas without trimming, so "a, b" yields "a" and " b". Trailing empty
		// items are dropped, so "a,b," yields two items.
		return StringUtils.isEmpty(valueStr) ? null
				: Arrays.stream(valueStr.split(",")).collect(Collectors.toList());
	}

}
