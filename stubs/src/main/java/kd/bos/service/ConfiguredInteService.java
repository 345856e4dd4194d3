/*
 * Stand-in: the internationalisation service. The enabled languages are the platform's current
 * language (zh_CN) followed by the codes listed in the setting "hrpi.langs" (comma separated,
 * e.g. -Dhrpi.langs=en_US,zh_TW).
 */
package kd.bos.service;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;

class ConfiguredInteService implements IInteService {

    @Override
    public List<EnabledLang> getEnabledLang() {
        Set<String> codes = new LinkedHashSet<>();
        codes.add(LocaleString.CURRENT_LANG);
        for (String code : System.getProperty("hrpi.langs", "").split(",")) {
            if (!code.trim().isEmpty()) {
                codes.add(code.trim());
            }
        }
        List<EnabledLang> langs = new ArrayList<>();
        codes.forEach(code -> langs.add(new EnabledLang(code)));
        return langs;
    }
}
