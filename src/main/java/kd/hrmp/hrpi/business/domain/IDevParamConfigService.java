/*
 * Declares a lookup that returns the business value stored for a business key, reached through the
 * implementation's getInstance.
 */
package kd.hrmp.hrpi.business.domain;

import kd.hrmp.hrpi.business.domain.impl.DevParamConfigServiceImpl;

public interface IDevParamConfigService {
    static IDevParamConfigService getInstance() {
        return DevParamConfigServiceImpl.getInstance();
    }

    String queryBusinessValueByBusinessKey(String businessKey);
}
