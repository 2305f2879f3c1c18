package kd.bos.ext.fi.evp.service;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.ext.fi.evp.model.PullevpDataParam;

/**
 * 业务单据凭证数据服务
 *
 */
public interface IBizevpDataService {

	/**
	 * 单据id -> 该单据的票据JSON
	 */
	Map<Long, List<JSONObject>> getEvpJsonList(PullevpDataParam pullevpDataParam);

	/**
	 * 组织在起止日期内的 bkrsid 列表
	 */
	List<Long> getBkrsids(Long orgid, Date startdate, Date enddate);
}
