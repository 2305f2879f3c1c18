/*
 * Provides voucher data for expense bills by forwarding calls to the "er" service of the "fi"
 * cloud through DispatchServiceHelper. getEvpJsonList sends the bill type and bill ids from the
 * parameter and returns that service's map of ticket JSON lists per bill. getSeqNoAndJson takes
 * such a map and regroups its tickets as ticket type, then cost company, then a set of seqnos. It
 * sends that grouping to a second service method and gets back ticket JSON keyed by seqno. Both
 * calls log their arguments and results.
 */
package kd.bos.ext.fi.evp.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.evp.model.PullevpDataParam;
import kd.bos.ext.fi.evp.service.IBizevpDataService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 业务单据凭证数据——费用类票据
 *
 */
public class BizevpDataErImpl implements IBizevpDataService {
	private static final Log logger = LogFactory.getLog(BizevpDataErImpl.class);
	/**
	 * JSON keys read from each ticket object when building the seqno grouping.
	 */
	private static final String SEQNO = "seqno";
	private static final String COSTCOMPANY = "costcompany";

	/**
	 * 需要查找发票信息的票据类型
	 */
	public static final Set<String> NEED_FIND_VOICEINFO_TICKETTYPRS = new HashSet<>(
			Arrays.asList("atr_receiver", "rai_receiver", "inv_ord_receiver", "inv_spcl_receiver", "inv_tlf_receiver",
					"einv_ord_receiver", "einv_spcl_receiver", "efi"));


	@Override
	public Map<Long, List<JSONObject>> getEvpJsonList(PullevpDataParam pullevpDataParam) {
		// The service result is cast to the map type without a check, so the remote method decides
		// the real key and value types.
		Map<Long, List<JSONObject>> invoiceMap = (Map<Long, List<JSONObject>>) DispatchServiceHelper
				.invokeBizService("fi", "er", "erGetBizBillInfoImpl", "getBizBillTicketListNew",
						new Object[] { pullevpDataParam.getBillType(), pullevpDataParam.getBillIds() });
		// 记录日志
		logger.info("getEvpJsonList param {}, return {}", pullevpDataParam.toString(),
				invoiceMap);

		return invoiceMap;
	}

	/**
	 * Returns null for every input.
	 */
	@Override
	public List<Long> getBkrsids(Long orgid, Date startdate, Date enddate) {
		return null;
	}

	/**
	 * 获取发票的 seqNo 和发票的JSON
	 */
	public static Map<String, JSONObject> getSeqNoAndJson(Map<Long, List<JSONObject>> billInvoice) {
		// 返回值
		Map<String, JSONObject> seqNoAndJsonObject = new HashMap<>(16);
		// 单据为空时无需查询
		if (billInvoice.size() == 0) {
			// An empty map skips the remote call and returns a new empty map. A null map throws at
			// size().
			return seqNoAndJsonObject;
		}

		// 数据结构为 [tickettype, [costcompany, [seqno]]]; 传给 服务端查询
		Map<String, Map<Long, Set<String>>> ticketTypeAndSeqNos = getTicketTypeAndSeqNos(billInvoice.values());

		// The remote method receives the nested type, company and seqno map as its only argument,
		// and its result replaces the empty default.
		seqNoAndJsonObject = (Map<String, JSONObject>) DispatchServiceHelper.invokeBizService("fi", "er",
				"erGetBizBillInfoImpl", "getSeqNoAndJsonNew",
				new Object[] { ticketTypeAndSeqNos });
		logger.info(ResManager.loadKDString("getSeqNoAndJson 参数 {},返回值:{}", "logger", "fi-aef-common",
				new Object[0]), ticketTypeAndSeqNos, seqNoAndJsonObject);

		return seqNoAndJsonObject;

	}

	/**
	 * Keeps a ticket only when its seqno is non-empty and its type is in
	 * NEED_FIND_VOICEINFO_TICKETTYPRS. Example: two tickets {efi, 100, "A"} and one {other, 100,
	 * "B"} give {"efi": {100: ["A"]}}. The duplicate "A" collapses into the set, and the "other"
	 * ticket is skipped. A ticket with no costcompany is grouped under a null key.
	 */
	private static Map<String, Map<Long, Set<String>>> getTicketTypeAndSeqNos(Collection<List<JSONObject>> values) {
		Map<String, Map<Long, Set<String>>> ticketTypeAndSeqNos = new HashMap<>(values.size());
		for (List<JSONObject> list : values) {
			for (JSONObject jsonObject : list) {
				String seqNo = jsonObject.getString(SEQNO);
				Long costcompany = jsonObject.getLong(COSTCOMPANY);
				String tickettype = jsonObject.getString("tickettype");
				if (!StringUtils.isEmpty(seqNo) && NEED_FIND_VOICEINFO_TICKETTYPRS.contains(tickettype)) {
					ticketTypeAndSeqNos.computeIfAbsent(tickettype, value -> new HashMap<>())
							.computeIfAbsent(costcompany, value -> new HashSet<>()).add(seqNo);
				}
			}
		}
		return ticketTypeAndSeqNos;
	}

}
