/*
 * Declares batch save and delete of person data, each taking a raw parameter map and returning a
 * ResponseResult; getInstance returns what InstanceGenUtil.getSingletonInstance yields for
 * PersonGenericServiceImpl.
 */
package kd.hrmp.hrpi.business.application.generic;

import java.util.Map;

import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.hrmp.hrpi.business.application.generic.impl.PersonGenericServiceImpl;
import kd.hrmp.hrpi.common.generic.response.ResponseResult;

public interface IPersonGenericService {
    public static IPersonGenericService getInstance() {
        return (IPersonGenericService) InstanceGenUtil.getSingletonInstance(PersonGenericServiceImpl.class);
    }

    ResponseResult saveBatch(Map<String, Object> paramMap);

    ResponseResult deleteBatch(Map<String, Object> paramMap);
}
