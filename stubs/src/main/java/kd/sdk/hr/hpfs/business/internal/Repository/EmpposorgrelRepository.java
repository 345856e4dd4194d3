/*
 * Stand-in for the position/organisation relation repository of the person-file app: complete
 * hrpi_empposorgrel rows by id, read from the store.
 */
package kd.sdk.hr.hpfs.business.internal.Repository;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class EmpposorgrelRepository {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("hrpi_empposorgrel");

    public static DynamicObject[] queryByIds(Collection<Long> ids) {
        return HELPER.loadDynamicObjectArray(new QFilter[] {new QFilter("id", "in", ids)});
    }
}
