/*
 * Wraps a configured sort-code provider. The constructor builds the provider from the class name
 * stored in a config record, takes the id and index from that record, and takes the default code
 * and length from the provider. getSortCodes asks the provider for codes and fills in the default
 * for employees the provider left out. It then forces every code to exactly the configured length.
 */
package kd.hrmp.hrpi.business.application.dto;

import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.hr.hrpi.business.ISortCodeProvider;

import org.apache.commons.lang3.StringUtils;

public class SortCodeModel implements Serializable {
    private static final long serialVersionUID = 4100L;
    private Long sortCodeId;

    private Integer length;

    private Integer index;

    private String defaultSortCode;

    private ISortCodeProvider sortCodeProvider;

    /**
     * The provider is resolved first because the default code and the length are read from it;
     * TypesContainer supplies one shared provider instance per class name.
     */
    public SortCodeModel(DynamicObject configDy) {
        String classname = configDy.getString("classname");
        this.sortCodeProvider = (ISortCodeProvider) TypesContainer.getOrRegisterSingletonInstance(classname);
        if (sortCodeId == null) {
            this.sortCodeId = configDy.getLong("id");
        }
        if (index == null) {
            this.index = configDy.getInt("index");
        }
        if (defaultSortCode == null) {
            this.defaultSortCode = sortCodeProvider.getDefaultSortCode();
        }
        if (length == null) {
            this.length = sortCodeProvider.getLength();
        }
    }

    public Map<Long, String> getSortCodes(List<Long> empIds) {
        // The provider's map is changed in place and returned, so the result is the same map
        // object the provider produced.
        Map<Long, String> sortCodes = sortCodeProvider.getSortCodes(empIds);
        Set<Long> nullValueEmpIds = Sets.newHashSet(empIds);
        nullValueEmpIds.removeAll(sortCodes.keySet());
        // Employees missing from the provider's result get the default code, which the loop below
        // then normalizes like any other value.
        nullValueEmpIds.forEach(empId -> {
            String s = sortCodes.put(empId, defaultSortCode);
        });
        // Normalizes each code to exactly length characters. With length 4, "AB" becomes "AB00"
        // and "ABCDEF" becomes "ABCD". A null value, such as a null default, becomes four spaces.
        for (Map.Entry<Long, String> entry : sortCodes.entrySet()) {
            String oldValue = entry.getValue();
            if (oldValue == null) {
                entry.setValue(StringUtils.leftPad(" ", length));
                continue;
            }
            if (oldValue.length() < length) {
                entry.setValue(StringUtils.rightPad(oldValue, length, "0"));
                continue;
            }
            if (oldValue.length() > length) {
                entry.setValue(oldValue.substring(0, length));
            }
        }
        return sortCodes;
    }

    public Integer getIndex() {
        return index;
    }

    @Override
    public String toString() {
        return new StringJoiner(", ", SortCodeModel.class.getSimpleName() + "[", "]")
                .add("sortCodeId=" + sortCodeId)
                .add("length=" + length)
                .add("index=" + index)
                .add("defaultSortCode='" + defaultSortCode + "'")
                .add("sortCodeProvider=" + sortCodeProvider)
                .toString();
    }
}
