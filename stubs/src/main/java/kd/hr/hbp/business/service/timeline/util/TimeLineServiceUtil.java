/*
 * Stand-in for the timeline helper: adds a row to a save list without repeating an id, gives the
 * open end date of a timeline (the system's max date, 2999-12-31) and the display names of an
 * entity's start and end date fields (the field name where the schema gives no caption).
 */
package kd.hr.hbp.business.service.timeline.util;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class TimeLineServiceUtil {

    /** Replaces in place the entry with the same non-zero id, or appends the row. */
    public static void addListNoRepeat(DynamicObject data, List<DynamicObject> list) {
        long id = data.getLong("id");
        for (int i = 0; i < list.size(); i++) {
            if (id != 0L && list.get(i).getLong("id") == id) {
                list.set(i, data);
                return;
            }
        }
        list.add(data);
    }

    public static Date getMaxEffEndDate() {
        return HRDateTimeUtils.getSysMaxDate();
    }

    /** "startdate" and "enddate" -> their fields' display names. */
    public static Map<String, String> getStartDateAndEndDateDisplayName(MainEntityType type) {
        Map<String, String> names = new LinkedHashMap<>();
        for (String field : new String[] {"startdate", "enddate"}) {
            IDataEntityProperty property = type.findProperty(field);
            LocaleString caption = property == null ? null : property.getDisplayName();
            String name = caption == null ? null : caption.getLocaleValue();
            names.put(field, name == null || name.isEmpty() ? field : name);
        }
        return names;
    }
}
