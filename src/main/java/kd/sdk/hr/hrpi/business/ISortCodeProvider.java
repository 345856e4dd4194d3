/*
 * Supplies sort codes for a configured sort-code register. Implementations are created by class
 * name, so they need a public no-argument constructor. getSortCodes receives assignment or
 * position-relation ids, as the register's provider type says, and returns a mutable map from id
 * to code; ids it leaves out get the default code.
 */
package kd.sdk.hr.hrpi.business;

import java.util.List;
import java.util.Map;

public interface ISortCodeProvider {

    String getDefaultSortCode();

    int getLength();

    Map<Long, String> getSortCodes(List<Long> ids);
}
