/*
 * Resolves a display name to a base data object by trying sources in a fixed order and returning
 * the first hit. It checks customers and then suppliers visible to the org, then an org of that
 * name, then a user. It returns null when nothing matches.
 */
package kd.bos.ext.fi.func;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 基础资料匹配
 * 
 *
 */
public class BasedataMatcher {
	public BasedataMatcher() {
	}

	public DynamicObject matchByName(Long orgId, String name) {
		// 根据名称在 客户、供应商 中匹配
		String basedataSelector = "id,name,number";
		QFilter filter = new QFilter("name", "=", name);
		String[] oppType = { "bd_customer", "bd_supplier" };
		for (int i = 0; i < oppType.length; i++) {
			DynamicObjectCollection customerOrSupplier = BaseDataServiceHelper.queryBaseData(oppType[i], orgId, filter,
					basedataSelector);
			if (customerOrSupplier != null && customerOrSupplier.size() != 0) {
				// Only the first match is used, and it is reloaded by id as a full object of that
				// type.
				return BusinessDataServiceHelper.loadSingle(customerOrSupplier.get(0).get("id"), oppType[i]);
			}
		}

		// 根据名称在 组织架构中匹配，如果匹配到组织架构，需要在客户或供应商中找到对应的内部单位返回
		DynamicObject org = BusinessDataServiceHelper.loadSingle("bos_org", basedataSelector,
				new QFilter[] { new QFilter("name", "=", name) });
		if (org != null) {
			for (int i = 0; i < oppType.length; i++) {
				// When the name matches an org, the customer or supplier whose internal_company is
				// that org is preferred over the org itself.
				DynamicObject customerOrSupplier = BusinessDataServiceHelper.loadSingle(oppType[i], basedataSelector,
						new QFilter[] {new QFilter("internal_company", "=", org.getLong("id"))});
				if (customerOrSupplier != null) {
					return customerOrSupplier;
				}
			}
			// Reached when the org exists but has no internal customer or supplier.
			return org;
		}

		// 根据名称在 用户中匹配，返回
		DynamicObject userobject = BusinessDataServiceHelper.loadSingle("bos_user", basedataSelector,
				new QFilter[] { new QFilter("name", "=", name) });
		if (userobject != null) {
			return userobject;
		}

		return null;
	}
}
