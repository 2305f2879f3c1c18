/*
 * Reads plan split schemes, the ar_plansplit_scheme or ap_plansplit_scheme entities, and picks one
 * for a financial bill. The dimension helpers turn a scheme's d_entry rows into a list of
 * detailkey values or a detailkey-to-plankey map. They either load the scheme by id or use a
 * scheme object the caller already holds. Scheme matching first loads the enabled schemes ordered
 * by createtime, then walks them in that order. It returns the first scheme whose c_entry
 * conditions all hold against the bill's field values, so an earlier-created scheme wins when
 * several match. The only shared state is the logger.
 */
package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class PlanSplitSchemeServiceHelper {

	/**
	 * Records the name of the scheme that matchSingleScheme selects.
	 */
	private static final Log logger = LogFactory.getLog(PlanSplitSchemeServiceHelper.class);

	/**
	 * 根据拆分方案获取维度分录标识
	 */
	public static List<String> getDimensionsBySchemeId(long schemeId, DynamicObjectType type) {
		List<String> dimensionKeys = new ArrayList<String>(8);
		String entityName = type.getName();
		// Only detailkey is requested, so the entry rows read below carry just that property; the
		// scheme is looked up by primary key through the cache.
		DynamicObject splitScheme = BusinessDataServiceHelper.loadSingleFromCache(entityName, "detailkey",
				new QFilter[] { new QFilter("id", "=", schemeId) });
		DynamicObjectCollection dimensionEntries = splitScheme.getDynamicObjectCollection("d_entry");
		for (DynamicObject dimensionEntry : dimensionEntries) {
			// List order follows d_entry row order, and a repeated detailkey is kept as a repeated
			// item.
			dimensionKeys.add(dimensionEntry.getString("detailkey"));
		}
		return dimensionKeys;
	}

	/**
	 * 根据拆分方案获取维度分录标识与计划标识的映射
	 */
	public static Map<String, String> getDimensionMapBySchemeId(long schemeId, DynamicObjectType type) {
		Map<String, String> result = new HashMap<>();
		String entityName = type.getName();
		DynamicObject splitScheme = BusinessDataServiceHelper.loadSingleFromCache(entityName, "detailkey,plankey",
				new QFilter[] { new QFilter("id", "=", schemeId) });
		DynamicObjectCollection dimensionEntries = splitScheme.getDynamicObjectCollection("d_entry");
		for (DynamicObject dimensionEntry : dimensionEntries) {
			// A repeated detailkey overwrites the earlier pair, so the map keeps the plankey of
			// the last such row.
			result.put(dimensionEntry.getString("detailkey"), dimensionEntry.getString("plankey"));
		}
		return result;
	}

	/**
	 * 根据拆分方案获取维度分录标识与计划标识的映射
	 */
	public static Map<String, String> getDimensionMapByScheme(DynamicObject splitScheme) {
		Map<String, String> result = new HashMap<>();
		// Reads d_entry from the caller's object as it is, with no load. It gives the same map as
		// getDimensionMapBySchemeId when that object carries both properties.
		DynamicObjectCollection dimensionEntries = splitScheme.getDynamicObjectCollection("d_entry");
		for (DynamicObject dimensionEntry : dimensionEntries) {
			result.put(dimensionEntry.getString("detailkey"), dimensionEntry.getString("plankey"));
		}
		return result;
	}

	/**
	 * 根据拆分方案获取维度分录标识
	 */
	public static List<String> getDimensionsByScheme(DynamicObject splitScheme) {
		List<String> dimensionKeys = new ArrayList<String>(8);
		DynamicObjectCollection dimensionEntries = splitScheme.getDynamicObjectCollection("d_entry");
		for (DynamicObject dimensionEntry : dimensionEntries) {
			dimensionKeys.add(dimensionEntry.getString("detailkey"));
		}
		return dimensionKeys;
	}

	/**
	 * 获取所有拆分方案
	 */
	public static DynamicObject[] getAllSchemes(boolean isAr) {
		String entityName = isAr ? "ar_plansplit_scheme" : "ap_plansplit_scheme";
		// With no filter and an empty order, disabled schemes are included too, and at most 10000
		// keys are fetched.
		List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entityName, null, "", 10000);
		return BusinessDataServiceHelper.load(ids.toArray(), (DynamicObjectType) EntityMetadataCache.getDataEntityType(entityName));
	}

	/**
	 * 根据单据类型获取启用的拆分方案
	 */
	public static DynamicObject[] getMatchSchemes(DynamicObject finBill) {
		String finName = finBill.getDynamicObjectType().getName();
		// Only ar_finarbill selects the AR scheme entity; every other bill type falls to the AP
		// one.
		String schemeName = "ar_finarbill".equals(finName) ? "ar_plansplit_scheme" : "ap_plansplit_scheme";
		// The createtime ordering sets the precedence that matchSingleScheme applies; at most
		// 10000 enabled schemes are loaded.
		List<Object> schemeIds = QueryServiceHelper.queryPrimaryKeys(schemeName,
				new QFilter[] { new QFilter("enable", "=", "1") }, "createtime", 10000);
		return BusinessDataServiceHelper.load(schemeIds.toArray(), (DynamicObjectType) EntityMetadataCache.getDataEntityType(schemeName));
	}

	/**
	 * 根据单据类型获取启用的拆分方案
	 */
	public static DynamicObject[] getMatchSchemes(String finBillName, long orgId) {
		String schemeName = "ar_finarbill".equals(finBillName) ? "ar_plansplit_scheme" : "ap_plansplit_scheme";
		List<Object> schemeIds = QueryServiceHelper.queryPrimaryKeys(schemeName,
				new QFilter[] { new QFilter("enable", "=", "1") }, "createtime", 10000);
		return BusinessDataServiceHelper.load(schemeIds.toArray(), (DynamicObjectType) EntityMetadataCache.getDataEntityType(schemeName));
	}

	public static DynamicObject matchSingleScheme(DynamicObject finBill, DynamicObject[] schemes) {
		//按顺序匹配规则
		DynamicObject result = null;
		// A scheme with no condition rows stays matched and is returned at once.
		for (DynamicObject scheme : schemes) {
			boolean match = true;
			DynamicObjectCollection conditionEntries = scheme.getDynamicObjectCollection("c_entry");
			for (DynamicObject conditionEntry : conditionEntries) {
				String field = conditionEntry.getString("field");
				String condition = conditionEntry.getString("condition");
				String conditionValue = conditionEntry.getString("clargevalue_tag");
				// The condition's field name is read straight from the bill, and a null value
				// fails the whole scheme.
				Object finBillValue = finBill.get(field);
				if (finBillValue == null) {
					match = false;
					break;
				}
				String fieldValueId;
				// Reference fields compare by their id as text, so a referenced object with id
				// 1001 becomes "1001"; plain values use toString.
				if ((finBillValue instanceof DynamicObject)) {
					fieldValueId = String.valueOf(((DynamicObject) finBillValue).getLong("id"));
				} else {
					fieldValueId = finBillValue.toString();
				}
				// "in" passes when the clargevalue_tag text contains the id string; every other
				// condition needs exact equality.
				if ("in".equals(condition)) {
					if (!conditionValue.contains(fieldValueId)) {
						match = false;
						break;
					}
				}
				else if (!fieldValueId.equals(conditionValue)) {
					match = false;
					break;
				}
			}
			if (match) {
				logger.info("match a splitscheme:" + scheme.getString("name"));
				result = scheme;
				break;
			}
		}
		// Null when no scheme matches, including when the schemes array is empty.
		return result;
	}

	/**
	 * Loads the enabled schemes for the bill's type, then applies the ordered first-match rule.
	 */
	public static DynamicObject matchSingleScheme(DynamicObject finBill) {
		DynamicObject[] schemes = getMatchSchemes(finBill);

		return matchSingleScheme(finBill, schemes);
	}

}
