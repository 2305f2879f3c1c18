/*
 * Tests PluginRegister.getPluginInstane. App em yields ErViewInvoicePlugin, and a second call
 * returns the same instance. An unknown app yields DefaultViewVoicePlugin, whose view returns an
 * empty list. Publishing JSON under the tenant id plus "_fi.gl.invoiceconfig" maps an app to a
 * class name, which adds a new app or replaces its plugin.
 */
package kd.bos.ext.fi.gl.invoice;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.ext.fi.invoice.IViewInvoicePlugin;
import kd.bos.ext.fi.invoice.param.InvoiceResult;
import kd.bos.util.ConfigurationUtil;
import kd.fi.er.mservice.voucher.ErViewInvoicePlugin;

class PluginRegisterTest {

	public static class MyPlugin implements IViewInvoicePlugin {
		@Override
		public List<InvoiceResult> view(Map<String, List<Long>> billMap) {
			// The plugin only has to be created from its class name; its view is never called.
			return null;
		}
	}

	@Test
	void pluginOfApp() throws Exception {
		IViewInvoicePlugin em = PluginRegister.getPluginInstane("em");
		assertTrue(em instanceof ErViewInvoicePlugin);
		assertSame(em, PluginRegister.getPluginInstane("em"));
		IViewInvoicePlugin none = PluginRegister.getPluginInstane("unknown");
		assertTrue(none instanceof PluginRegister.DefaultViewVoicePlugin);
		assertTrue(none.view(Collections.singletonMap("ar", Collections.singletonList(1L))).isEmpty());
	}

	@Test
	void configAddsAndReplaces() throws Exception {
		String key = RequestContext.get().getTenantId() + "_fi.gl.invoiceconfig";
		// Before any config is published, xx falls back to the default plugin.
		assertTrue(PluginRegister.getPluginInstane("xx") instanceof PluginRegister.DefaultViewVoicePlugin);
		ConfigurationUtil.publish(key, "{\"xx\":\"" + MyPlugin.class.getName() + "\"}");
		assertTrue(PluginRegister.getPluginInstane("xx") instanceof MyPlugin);
		ConfigurationUtil.publish(key, "{\"xx\":\"" + ErViewInvoicePlugin.class.getName() + "\"}");
		// Once xx maps to ErViewInvoicePlugin, it returns the very instance that em returns.
		assertSame(PluginRegister.getPluginInstane("em"), PluginRegister.getPluginInstane("xx"));
	}
}
