package kd.bos.ext.fi.invoice;

import java.util.List;
import java.util.Map;

import kd.bos.ext.fi.invoice.param.InvoiceResult;

/**
 * 查发票插件：各应用按单据查看其关联的发票
 *
 */
public interface IViewInvoicePlugin {

	/**
	 * @param billMap 单据标识 -> 单据id
	 * @return 发票查看结果
	 */
	List<InvoiceResult> view(Map<String, List<Long>> billMap);
}
