/*
 * Stand-in: the internationalisation service; it lists the enabled languages.
 */
package kd.bos.inte.api;

import java.util.List;

public interface IInteService {

    List<EnabledLang> getEnabledLang();
}
