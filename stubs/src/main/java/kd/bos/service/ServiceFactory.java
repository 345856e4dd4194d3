/*
 * Stand-in: the platform's service locator. It hands out the stand-in platform services the
 * module asks for: the user service (bos_user rows in the store) and the internationalisation
 * service.
 */
package kd.bos.service;

import java.util.Map;

import kd.bos.exception.KDException;
import kd.bos.inte.api.IInteService;
import kd.bos.permission.api.IUserService;

public class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = Map.of(
        IUserService.class, new StoreUserService(),
        IInteService.class, new ConfiguredInteService());

    public static <T> T getService(Class<T> type) {
        Object service = SERVICES.get(type);
        if (service == null) {
            throw new KDException("No platform service " + type.getName() + " here.");
        }
        return type.cast(service);
    }
}
