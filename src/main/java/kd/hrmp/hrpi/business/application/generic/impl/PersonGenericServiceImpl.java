/*
 * Routes save and delete through batchOperation with the operation name "save" or "delete".
 * batchOperation builds a new PersonGenericServiceBO for every call and returns its result, so
 * this object keeps no request state between calls.
 */
package kd.hrmp.hrpi.business.application.generic.impl;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hrmp.hrpi.business.application.generic.IPersonGenericService;
import kd.hrmp.hrpi.business.application.generic.impl.bo.PersonGenericServiceBO;
import kd.hrmp.hrpi.common.generic.response.ResponseResult;

public class PersonGenericServiceImpl implements IPersonGenericService {
    private static final Log LOGGER = LogFactory.getLog(PersonGenericServiceImpl.class);

    @Override
    public ResponseResult saveBatch(Map<String, Object> paramMap) {
        return batchOperation(paramMap, "save");
    }

    @Override
    public ResponseResult deleteBatch(Map<String, Object> paramMap) {
        return batchOperation(paramMap, "delete");
    }

    public ResponseResult batchOperation(Map<String, Object> paramMap, String operationType) {
        PersonGenericServiceBO bo = new PersonGenericServiceBO(paramMap, operationType);
        return bo.batchOperation();
    }
}
