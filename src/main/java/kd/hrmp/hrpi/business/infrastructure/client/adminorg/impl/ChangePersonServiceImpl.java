/*
 * Decides for a batch of employment relation rows whether each one is in charge of the
 * organization that the row itself names, using one read of the charge-person entity for all ids.
 * The helper field is bound to that entity and also serves the load and blank-object methods.
 */
package kd.hrmp.hrpi.business.infrastructure.client.adminorg.impl;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.infrastructure.client.adminorg.IChangePersonService;

/**
 * 是否负责人判断实现
 */
public class ChangePersonServiceImpl implements IChangePersonService {
    private static final Log LOGGER = LogFactory.getLog(ChangePersonServiceImpl.class);
    private HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_chargeperson");

    @Override
    public Map<Long, Boolean> isCharge(DynamicObject[] empPosOrgRelDys) {
        // The ids are read before the empty check, so a null array throws instead of producing an
        // empty result.
        List<Long> empPosOrgRelIds = Arrays.stream(empPosOrgRelDys).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        LOGGER.info("empPosOrgRelIds |{}",empPosOrgRelIds);
        Map<Long, Boolean> result = Maps.newHashMapWithExpectedSize(empPosOrgRelIds.size());
        if (CollectionUtils.isEmpty(empPosOrgRelIds)) {
            return result;
        }
        // One query fetches every charge row whose relation is among the ids and whose datastatus
        // is "1", reading only the relation and organization ids.
        DynamicObject[] chargeDys = serviceHelper.queryOriginalArray("empposorgrel.id,adminorg.id", new QFilter[]{new QFilter(
            "empposorgrel", "in", empPosOrgRelIds), new QFilter("datastatus", "=", "1")});
        // Groups organization ids by relation id, because one relation can hold charge rows for
        // several organizations.
        Map<Long, Set<Long>> chargeAdminOrgMap = Arrays.stream(chargeDys).collect(Collectors.groupingBy(dy -> dy.getLong(
            "empposorgrel.id"), Collectors.mapping(dy -> dy.getLong("adminorg.id"), Collectors.toSet())));
        LOGGER.info("chargeAdminMap |{}",chargeAdminOrgMap);
        for (DynamicObject empPosOrgRelDy : empPosOrgRelDys) {
            long empPosOrgRelId = empPosOrgRelDy.getLong("id");
            long adminOrgId = empPosOrgRelDy.getLong("adminorg.id");
            // True only when a charge row exists for this relation and names the same organization
            // as the row: relation 7 in org 100 gives true with charge orgs {100, 200}, false with
            // {200}, false with none. A repeated relation row writes the same key again.
            Boolean isCharge = Optional.ofNullable(chargeAdminOrgMap.get(empPosOrgRelId)).map(chargeAdminOrgIds -> chargeAdminOrgIds
                    .contains(adminOrgId)).orElse(false);
            result.put(empPosOrgRelId, isCharge);
        }
        LOGGER.info("result |{}",result);
        return result;
    }

    @Override
    public DynamicObject[] getChangePersonDys(QFilter[] filters) {
        return serviceHelper.loadDynamicObjectArray(filters);
    }

    @Override
    public DynamicObject generateEmptyDynamicObject() {
        return serviceHelper.generateEmptyDynamicObject();
    }

}
