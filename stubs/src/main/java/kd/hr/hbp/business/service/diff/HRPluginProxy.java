/*
 * Stand-in for the extension-point proxy: the plug-ins registered for an extension-point name
 * (register(name, plugin); clear() forgets them all) are the extensions a customer installed.
 * getPlugins lists them; callReplace hands each registered plug-in of the proxy's type to the call, in registration
 * order, and returns their results; with none registered nothing is called.
 */
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public class HRPluginProxy<T> {

    private static final Map<String, List<Object>> REGISTRY = new ConcurrentHashMap<>();

    private final Class<T> pluginType;
    private final String extPointName;

    /** The context and filter arguments select nothing here. */
    public HRPluginProxy(Object context, Class<T> pluginType, String extPointName, Object filter) {
        this.pluginType = pluginType;
        this.extPointName = extPointName;
    }

    public static void register(String extPointName, Object plugin) {
        REGISTRY.computeIfAbsent(extPointName, name -> new CopyOnWriteArrayList<>()).add(plugin);
    }

    public static void clear() {
        REGISTRY.clear();
    }

    /** The registered plug-ins of the proxy's type, in registration order. */
    public List<T> getPlugins() {
        List<T> plugins = new ArrayList<>();
        for (Object plugin : REGISTRY.getOrDefault(extPointName, new ArrayList<>())) {
            if (pluginType.isInstance(plugin)) {
                plugins.add(pluginType.cast(plugin));
            }
        }
        return plugins;
    }

    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        getPlugins().forEach(plugin -> results.add(call.apply(plugin)));
        return results;
    }
}
