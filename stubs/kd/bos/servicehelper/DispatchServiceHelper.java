// Stand-in of the kd.bos platform (not its code): calls the services of other apps, registered by the host.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DispatchServiceHelper {
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    /** Host's part: the object that plays the service (cloud, app, service). */
    public static void register(String cloud, String app, String service, Object serviceObject) {
        SERVICES.put(cloud + "/" + app + "/" + service, serviceObject);
    }

    public static void clear() {
        SERVICES.clear();
    }

    /** Calls the public method of that name and argument count on the registered service object. */
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        String name = cloud + "/" + app + "/" + service;
        Object target = SERVICES.get(name);
        if (target == null) {
            throw new IllegalStateException("No service registered as " + name);
        }
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(target, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                            : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("No method " + method + " with " + args.length + " arguments in " + name);
    }
}
