/*
 * Stand-in for the sort-code providers a customer registers by class name in hrpi_sortcoderegister
 * (classname customer.SortCodeProviders$OrgNumber or customer.SortCodeProviders$EmpNumber). Each reads its codes from the store for the assignment or
 * position-relation ids it is given; rows without a value are left out of the answer.
 */
package customer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.hr.hrpi.business.ISortCodeProvider;

public final class SortCodeProviders {

    private SortCodeProviders() {
    }

    /** The number of the row's administrative organisation, 4 characters, default "Z". */
    public static class OrgNumber implements ISortCodeProvider {

        @Override
        public String getDefaultSortCode() {
            return "Z";
        }

        @Override
        public int getLength() {
            return 4;
        }

        @Override
        public Map<Long, String> getSortCodes(List<Long> ids) {
            return codes(ids, "adminorg.number");
        }
    }

    /** The employee number of the row's employee, 6 characters, no default. */
    public static class EmpNumber implements ISortCodeProvider {

        @Override
        public String getDefaultSortCode() {
            return null;
        }

        @Override
        public int getLength() {
            return 6;
        }

        @Override
        public Map<Long, String> getSortCodes(List<Long> ids) {
            return codes(ids, "employee.empnumber");
        }
    }

    static Map<Long, String> codes(List<Long> ids, String path) {
        Map<Long, String> result = new HashMap<>();
        for (String entity : new String[] {"hrpi_assignment", "hrpi_empposorgrel"}) {
            for (DynamicObject row : new HRBaseServiceHelper(entity).queryOriginalArray("id," + path,
                new QFilter[] {new QFilter("id", "in", ids)})) {
                String code = row.getString(path);
                if (code != null && !code.isEmpty()) {
                    result.put(row.getLong("id"), code);
                }
            }
        }
        return result;
    }
}
