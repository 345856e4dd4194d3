/*
 * Hands service-length events to the plugins registered on the IPersonSerLenExtPlugin extension
 * point. getPluginProxy tells callers whether any plugin is registered; each dispatcher calls the
 * matching method of every registered plugin with the event, which carries back any result set.
 */
package kd.sdk.hr.hrpi.business.internal.support;

import java.util.function.Consumer;

import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.hr.hrpi.business.extpoint.perserlength.IPersonSerLenExtPlugin;
import kd.sdk.hr.hrpi.business.extpoint.perserlength.PersonSerLenEventArgs;

/**
 * Each public dispatcher wraps its event in a lambda that calls the same-named plugin method, then
 * hands it to callPlugins. callPlugins takes a fresh proxy from getPluginProxy and runs the lambda
 * through callReplace. Nothing comes back by return value: the caller reads the event's resultData
 * or resultMap afterwards, and a null there means the built-in calculation still applies.
 */
public final class PersonSerLenSupport {

    /**
     * One extension point name serves all eight methods; the lambda, not this name, chooses which
     * plugin method runs.
     */
    private static final String EXT_POINT_NAME =
            "kd.sdk.hr.hrpi.business.extpoint.perserlength.IPersonSerLenExtPlugin#calPersonSerLen";

    private PersonSerLenSupport() {
        throw new UnsupportedOperationException("can not init");
    }

    public static HRPluginProxy<IPersonSerLenExtPlugin> getPluginProxy() {
        // A new proxy is built on every call; this class keeps no proxy between calls.
        return new HRPluginProxy<>(null, IPersonSerLenExtPlugin.class, EXT_POINT_NAME, null);
    }

    public static void calComSerAgeByEndDate(PersonSerLenEventArgs args) {
        callPlugins(plugin -> plugin.calComSerAgeByEndDate(args));
    }

    public static void calCompanyWorkAgeByEndDate(PersonSerLenEventArgs args) {
        callPlugins(plugin -> plugin.calCompanyWorkAgeByEndDate(args));
    }

    public static void calSocialWorkAgeByEndDate(PersonSerLenEventArgs args) {
        callPlugins(plugin -> plugin.calSocialWorkAgeByEndDate(args));
    }

    public static void calWorkYearAgeByEndDate(PersonSerLenEventArgs args) {
        callPlugins(plugin -> plugin.calWorkYearAgeByEndDate(args));
    }

    public static void calJoinComSerCountByEndDate(PersonSerLenEventArgs args) {
        callPlugins(plugin -> plugin.calJoinComSerCountByEndDate(args));
    }

    public static void empComSerCountCal(PersonSerLenEventArgs args) {
        callPlugins(plugin -> plugin.empComSerCountCal(args));
    }

    public static void empCompanyWorkAgeCal(PersonSerLenEventArgs args) {
        callPlugins(plugin -> plugin.empCompanyWorkAgeCal(args));
    }

    public static void empSocialWorkAgeCal(PersonSerLenEventArgs args) {
        callPlugins(plugin -> plugin.empSocialWorkAgeCal(args));
    }

    private static void callPlugins(Consumer<IPersonSerLenExtPlugin> call) {
        // callReplace expects a function, so the consumer is adapted by returning null; its return
        // value is discarded here.
        getPluginProxy().callReplace(plugin -> {
            call.accept(plugin);
            return null;
        });
    }
}
