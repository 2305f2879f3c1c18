/*
 * A BOSUDFunction named "IsSupplier" decides whether the counterparty of the active row is a
 * supplier. It uses the same record lookup as IsCustomer: a bank transaction detail or receivable
 * bill found by primary key, or by the row's id when there is no key. It then searches
 * bd_supplier, filtered on enable "1" and status "C", first by the counterparty name. For
 * transaction details it also searches by the counterparty bank account.
 */
package kd.bos.ext.fi.func;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.CRExpressionContext;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 判断是否为供应商
 * 
 *
 */
public class IsSupplier implements BOSUDFunction {
	/**
	 * Assigned only by the one-argument constructor, which getInstance uses. A null context makes
	 * call throw.
	 */
	private ExpressionContext expContext;

	public IsSupplier() {
	}

	public IsSupplier(ExpressionContext expContext) {
		this.expContext = expContext;
	}

	public String getName() {
		return "IsSupplier";
	}

	/**
	 * Each expression context gets its own instance, so the context field is never shared.
	 */
	public BOSUDFunction getInstance(ExpressionContext expContext) {
		return new IsSupplier(expContext);
	}

	public Object call(Object... args) {
		boolean isSupplier = false;
		ExpressionContext bosExpContext = this.expContext;

		DynamicObject[] detailDYs = null;
		DynamicObject detailDY = null;

		// A null primary key sends the lookup down the id path below.
		Object pkValue = ((CRExpressionContext) bosExpContext).getActiveRow().getPkValue();
		String name = "";
		String selectProperties = "";
		QFilter idQfilter = null;
		if (pkValue == null) {
			// 主键为空时按当前行的 id 依次在交易明细、应收票据中查找
			long id = ((CRExpressionContext) bosExpContext).getActiveRow().getLong("id");
			// A zero id means there is no record to check, so the answer is false.
			if (id == 0) {
				return false;
			} else {
				name = "bei_transdetail_cas";
				selectProperties = "company,oppunit,oppbanknumber";
				idQfilter = new QFilter("id", "=", id);
				detailDYs = BusinessDataServiceHelper.load(name, selectProperties, new QFilter[] { idQfilter });
				if (detailDYs != null && detailDYs.length > 0) {
					detailDY = detailDYs[0];
				} else {
					// Falls back to the receivable bill entity when no transaction detail has this
					// id.
					name = "cdm_receivablebill";
					selectProperties = "delivername";
					idQfilter = new QFilter("id", "=", id);
					detailDYs = BusinessDataServiceHelper.load(name, selectProperties, new QFilter[] { idQfilter });
					if (detailDYs != null && detailDYs.length > 0) {
						detailDY = detailDYs[0];
					} else {
						return false;
					}
				}

			}

		} else {
			// 按当前行的实体类型加载单据
			name = ((CRExpressionContext) bosExpContext).getActiveRow().getDataEntityType().getName();
			if (StringUtils.equals(name, "bei_transdetail_cas")) {

				selectProperties = "company,oppunit,oppbanknumber";

			} else if (StringUtils.equals(name, "cdm_receivablebill")) {
				selectProperties = "delivername";

			} else {
				// Unsupported entity types return false before any load.
				return false;
			}
			idQfilter = new QFilter("id", "=", pkValue);
			detailDYs = BusinessDataServiceHelper.load(name, selectProperties, new QFilter[] { idQfilter });
			if (detailDYs != null && detailDYs.length > 0) {
				detailDY = detailDYs[0];
			} else {
				return false;
			}
		}
		QFilter enableFilter = new QFilter("enable", "=", "1");
		QFilter statusFilter = new QFilter("status", "=", "C");
		String oppunitName = "";
		// Only transaction details supply a company. Receivable bills query suppliers with a null
		// company.
		Long companyId = null;
		if (StringUtils.equals(name, "bei_transdetail_cas")) {
			oppunitName = detailDY.getString("oppunit");
			companyId = detailDY.getLong("company.id");

		} else {
			oppunitName = detailDY.getString("delivername");
		}

		// An empty counterparty name cannot match, so the method stops early.
		if (StringUtils.equals("", oppunitName)) {
			return false;
		}
		QFilter oppunitNameFilter = new QFilter("name", "=", oppunitName);
		// 根据对方名称获取到供应商
		DynamicObjectCollection suppliers = BaseDataServiceHelper.queryBaseData("bd_supplier", companyId,
				oppunitNameFilter.and(statusFilter).and(enableFilter), "id");
		// Any supplier row found by name gives true.
		if (suppliers != null && !suppliers.isEmpty()) {

			return true;
		}
		// 根据对方帐号获取到供应商
		if (StringUtils.equals(name, "bei_transdetail_cas")) {
			// Receivable bills have no account field, so they skip this second search.
			String oppbanknumber = detailDY.getString("oppbanknumber");
			if (StringUtils.isBlank(oppbanknumber)) {
				return false;
			}
			// Compares the account number with the supplier's bank entries, using the same enable
			// and status filters.
			QFilter accountbankFilter = new QFilter("entry_bank.bankaccount", "=", oppbanknumber);
			DynamicObjectCollection suppliersacct = BaseDataServiceHelper.queryBaseData("bd_supplier", companyId,
					accountbankFilter.and(statusFilter).and(enableFilter), "id");

			if (suppliersacct != null && !suppliersacct.isEmpty()) {

				return true;
			}
		}
		// isSupplier only ever holds false, so every path reaching here returns false.
		return isSupplier;
	}

}
