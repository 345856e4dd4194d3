/*
 * Exposes a lookup of form metadata entries as string maps, obtained through a shared singleton of
 * MetaDataServiceImpl.
 */
package kd.hrmp.hrpi.business.infrastructure.client.metadata;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.hrmp.hrpi.business.infrastructure.client.metadata.impl.MetaDataServiceImpl;

public interface IMetaDataService {

    public static IMetaDataService getInstance() {
        return (IMetaDataService) InstanceGenUtil
                .getSingletonInstance(MetaDataServiceImpl.class);
    }

    List<Map<String, String>>  getEntityNumber();
}
