/*
 * Picks the invoice-viewing plugin for an application. App ids map to plugin class names, seeded
 * in the static block and extended at runtime from JSON configuration watched through
 * ConfigurationUtil. getPluginInstane falls back to DefaultViewVoicePlugin, which finds nothing,
 * and caches one instance per class name.
 */
package kd.bos.ext.fi.gl.invoice;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.ext.fi.invoice.IViewInvoicePlugin;
import kd.bos.ext.fi.invoice.param.InvoiceResult;
import kd.bos.logging.LogFactory;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;

public class PluginRegister {

	private static final Map<String, String> registerMap = new ConcurrentHashMap<>(8);

	/**
	 * Keyed by class name rather than app id, so app ids mapped to the same class share one
	 * instance.
	 */
	private static final Map<String, IViewInvoicePlugin> instanceMap = new ConcurrentHashMap<>(8);

	// 默认查发票插件（返回为空的插件）
	private static final String DEFALUT_VIEW_PLUGIN_CLAZZ = PluginRegister.class.getName() + "$DefaultViewVoicePlugin";

	/**
	 * Built once at class initialisation from the tenant of the RequestContext current at that
	 * moment, so the watched key stays fixed after that.
	 */
	private static final String MC_KEY = String.format("%s_%s", RequestContext.get().getTenantId(),
			"fi.gl.invoiceconfig");

	static {
		registerMCListener();
		// 报销查发票插件
		PluginRegister.register("em", "kd.fi.er.mservice.voucher.ErViewInvoicePlugin");
	}

	private static void register(String appId, String clazz) {
		registerMap.put(appId, clazz);
	}

	private static void registerMCListener() {
		ConfigurationUtil.observeChange(MC_KEY, (key, newValue) -> {
			// The listener ignores its arguments and rereads the JSON from the system property of
			// the same key; a blank value leaves the registry as it is.
			String configJson = System.getProperty(MC_KEY);
			if (StringUtils.isBlank(configJson)) {
				return;
			}
			LogFactory.getLog(PluginRegister.class).info("detect invoice config:{}", configJson);
			@SuppressWarnings("unchecked")
			Map<String, String> configMap = SerializationUtils.fromJsonString(configJson, Map.class);
			// Configured entries replace existing ones with the same app id, including the
			// built-in "em" entry; entries are never removed.
			registerMap.putAll(configMap);
		});
	}

	public static IViewInvoicePlugin getPluginInstane(String appId)
			throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		String clazz = registerMap.getOrDefault(appId, DEFALUT_VIEW_PLUGIN_CLAZZ);
		// Class.forName and newInstance run on every call, but putIfAbsent keeps only the first
		// instance, so callers always get the cached one; an unknown class name raises
		// ClassNotFoundException.
		instanceMap.putIfAbsent(clazz, (IViewInvoicePlugin) Class.forName(clazz).newInstance());
		return instanceMap.get(clazz);
	}

	/**
	 * 默认查发票插件
	 *
	 */
	public static class DefaultViewVoicePlugin implements IViewInvoicePlugin {

		@Override
		public List<InvoiceResult> view(Map<String, List<Long>> billMap) {
			return Collections.emptyList();
		}
	}
}
