// Stand-in of the kd.bos platform (not its code): the request context (one for the whole process).
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    private volatile String tenantId = System.getProperty("tenantid", "tenant");

    public static RequestContext get() {
        return CURRENT;
    }

    public String getTenantId() {
        return tenantId;
    }

    // host's part
    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }
}
