// Stand-in of the er app (not its code): its view-invoice plug-in, which finds nothing here.
package kd.fi.er.mservice.voucher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.ext.fi.invoice.IViewInvoicePlugin;
import kd.bos.ext.fi.invoice.param.InvoiceResult;

public class ErViewInvoicePlugin implements IViewInvoicePlugin {
    @Override
    public List<InvoiceResult> view(Map<String, List<Long>> billMap) {
        return new ArrayList<>();
    }
}
