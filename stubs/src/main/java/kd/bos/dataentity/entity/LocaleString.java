/*
 * Stand-in: multilingual text as a language code -> text map; the current language is the
 * platform's one language here, zh_CN.
 */
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class LocaleString extends LinkedHashMap<String, String> implements ILocaleString {

    public static final String CURRENT_LANG = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String text) {
        setLocaleValue(text);
    }

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString value = new LocaleString();
        if (map != null) {
            value.putAll(map);
        }
        return value;
    }

    @Override
    public String getLocaleValue() {
        String text = get(CURRENT_LANG);
        if (text == null && !isEmpty()) {
            text = values().iterator().next();
        }
        return text;
    }

    public void setLocaleValue(String text) {
        put(CURRENT_LANG, text);
    }

    @Override
    public String getItem(String lang) {
        return get(lang);
    }

    public void setItem(String lang, String text) {
        put(lang, text);
    }

    @Override
    public String toString() {
        String text = getLocaleValue();
        return text == null ? "" : text;
    }
}
