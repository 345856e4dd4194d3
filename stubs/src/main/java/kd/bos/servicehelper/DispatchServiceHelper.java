/*
 * Stand-in: calls a platform service by app, service and method name. The one service here is
 * ("bos", "IIdentityService", "validIdentityCardNo") with (countryId, number, identity mark):
 * it checks the identity number against the rule of the country (a bos_country row of the store):
 * for the country numbered "CN" the 18-character resident number (17 digits holding a real birth
 * date yyyyMMdd at positions 7-14, then the ISO 7064 MOD 11-2 check character, 0-9 or X); for a
 * country without a rule here, or no country, only that a number is given. The answer is a map
 * {"isSuccess": Boolean, "message": String}. The identity mark is not used.
 */
package kd.bos.servicehelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDException;
import kd.bos.orm.store.EntityStore;

public class DispatchServiceHelper {

    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECK_CHARS = "10X98765432";

    @SuppressWarnings("unchecked")
    public static <T> T invokeBOSService(String appId, String serviceName, String methodName, Object... args) {
        if ("bos".equals(appId) && "IIdentityService".equals(serviceName) && "validIdentityCardNo".equals(methodName)) {
            return (T) validIdentityCardNo(args[0], (String) args[1]);
        }
        throw new KDException("No platform service " + appId + "/" + serviceName + "." + methodName + " here.");
    }

    private static Map<String, Object> validIdentityCardNo(Object countryId, String number) {
        String problem = null;
        long country = countryId == null ? 0L : ((Number) countryId).longValue();
        Map<String, Object> countryRow = country == 0L ? null : EntityStore.get().row("bos_country", country);
        if (number == null || number.trim().isEmpty()) {
            problem = "The identity number is empty.";
        } else if (country != 0L && countryRow == null) {
            problem = "Country " + country + " does not exist.";
        } else if (countryRow != null && "CN".equalsIgnoreCase(String.valueOf(countryRow.get("number")))) {
            problem = residentNumberProblem(number.trim());
        }
        Map<String, Object> result = new HashMap<>();
        result.put("isSuccess", problem == null);
        result.put("message", problem);
        return result;
    }

    private static String residentNumberProblem(String number) {
        if (!number.matches("\\d{17}[\\dXx]")) {
            return "The identity number must be 17 digits and a check character.";
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        format.setLenient(false);
        try {
            format.parse(number.substring(6, 14));
        } catch (ParseException e) {
            return "The identity number holds no valid birth date.";
        }
        int sum = 0;
        for (int i = 0; i < WEIGHTS.length; i++) {
            sum += (number.charAt(i) - '0') * WEIGHTS[i];
        }
        if (CHECK_CHARS.charAt(sum % 11) != Character.toUpperCase(number.charAt(17))) {
            return "The check character of the identity number is wrong.";
        }
        return null;
    }
}
