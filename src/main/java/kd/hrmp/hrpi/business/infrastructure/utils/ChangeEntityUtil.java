/*
 * Finds the personnel records whose date fields must follow when an employee's entry or departure
 * date changes, and sets the new date on them in memory. A fixed set of match rules, optionally
 * extended by a JSON array stored under the business key entry_term_date_change_entity, names each
 * entity, how to filter its rows for the employee, and which date fields to align. For every rule
 * the rows are loaded, and fields still holding the old date, or empty, are overwritten. Changed
 * rows are returned grouped per entity; nothing is saved here, so the caller must persist the
 * result.
 */
package kd.hrmp.hrpi.business.infrastructure.utils;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.hrmp.hrpi.business.application.dto.MatchRule;
import kd.hrmp.hrpi.business.domain.IDevParamConfigService;

public class ChangeEntityUtil {

    /**
     * Each rule pairs a match type, which picks the query filter in the loop below, with an entity
     * number and two date-field lists: one read for entry-date changes and one read when the
     * changed record is a termination record. An empty list means the entity is left untouched for
     * that kind of change.
     */
    private static final Set<MatchRule> MATCH_RULES = ImmutableSetUtil.copyOf(new MatchRule("5",
        "hrpi_employee", Lists.newArrayList("bsed"), Lists.newArrayList()), new MatchRule("1", "hrpi_empentrel",
        Lists.newArrayList("startdate", "entrydate"), Lists.newArrayList("startdate")), new MatchRule("2", "hrpi_assignmentmag",
        Lists.newArrayList("startdate"), Lists.newArrayList("startdate")), new MatchRule("2", "hrpi_empposorgrel",
        Lists.newArrayList("startdate"), Lists.newArrayList("startdate")), new MatchRule("2", "hrpi_trialperiod",
        Lists.newArrayList("trialstartdate"), Lists.newArrayList()), new MatchRule("2", "hrpi_empjobrel",
        Lists.newArrayList("startdate"), Lists.newArrayList("enddate")), new MatchRule("2", "hrpi_empsuprel",
        Lists.newArrayList("startdate"), Lists.newArrayList("enddate")),
        new MatchRule("2", "hrpi_perserlen", Lists.newArrayList("firstjoincomdate", "joincomdate", "startdate"),
            Lists.newArrayList("enddate")), new MatchRule("2", "hrpi_terminationinfo", Lists.newArrayList(),
            Lists.newArrayList("startdate", "departdate")), new MatchRule("3", "hrpi_empcadre",
            Lists.newArrayList("startdate"), Lists.newArrayList("enddate")), new MatchRule("1", "hrpi_emptutor",
            Lists.newArrayList("relationstartdate"), Lists.newArrayList()), new MatchRule("4", "hrpi_dispatchinfo",
            Lists.newArrayList(), Lists.newArrayList("enddate")), new MatchRule("2", "hrpi_appointremoverel",
            Lists.newArrayList("startdate", "appointdate"), Lists.newArrayList()));

    /**
     * 需要联动修改日期的单据设置
     *
     * @param dataEntity 变动数据
     * @param origEntryDate 修改前的日期
     * @param newEntryTime 修改后的日期
     * @return 需要修改的单据
     */
    public static Map<String, DynamicObjectCollection> buildChangeEntities(DynamicObject dataEntity, Date origEntryDate,
        Date newEntryTime) {

        // Copied into a mutable HashSet because the constant set is immutable and configured rules
        // are added to it.
        Set<MatchRule> matchRules = new HashSet<>(MATCH_RULES);

        // 添加可配置项
        String entryTermDateChangeEntity =
            IDevParamConfigService.getInstance().queryBusinessValueByBusinessKey("entry_term_date_change_entity");
        if (HRStringUtils.isNotBlank(entryTermDateChangeEntity)) {
            // The configured value must be a JSON array of MatchRule objects; a value that cannot
            // be parsed makes parseArray throw, and the exception is not caught here.
            List<MatchRule> extraRules = JSON.parseArray(entryTermDateChangeEntity, MatchRule.class);
            matchRules.addAll(extraRules);
        }

        Map<String, DynamicObjectCollection> changeEntitiesMap = Maps.newHashMapWithExpectedSize(matchRules.size());

        for (MatchRule matchRule : matchRules) {
            // 入参
            List<QFilter> filters = new ArrayList<>();
            // Types 1 and 2 restrict to the same employee and employment stage; 3, 4 and any
            // unknown type from configuration restrict to the employee only; 5 loads the employee
            // record itself by its id.
            switch (matchRule.getMatchType()) {
                case "1":
                case "2":
                    filters.add(new QFilter("employee", "=", dataEntity.getLong("employee.id")));
                    filters.add(new QFilter("empstage", "=", dataEntity.getLong("empstage.id")));
                    break;
                case "3":
                case "4":
                    filters.add(new QFilter("employee", "=", dataEntity.getLong("employee.id")));
                    break;
                case "5":
                    filters.add(new QFilter("id", "=", dataEntity.getLong("employee.id")));
                    break;
                default:
                    filters.add(new QFilter("employee", "=", dataEntity.getLong("employee.id")));
            }
            // 员工和人员任职去除已删除的
            if (Lists.newArrayList("hrpi_empposorgrel", "hrpi_employee").contains(matchRule.getEntityNumber())) {
                filters.add(new QFilter("isdeleted", "=", "0"));
            }
            // 数据load
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(matchRule.getEntityNumber());
            DynamicObject[] dys = serviceHelper.loadDynamicObjectArray(filters.toArray(new QFilter[0]));
            if (dys.length == 0) {
                continue;
            }
            DynamicObjectCollection changeEntities = new DynamicObjectCollection(dys[0].getDynamicObjectType(), null);
            List<String> matchDateFields = matchRule.getMatchEntryDateFields();
            // When the changed record is hrpi_terminationinfo, origEntryDate and newEntryTime act
            // as the old and new departure dates, and the exit field list is used instead of the
            // entry list.
            boolean isReviseDepartDate = HRStringUtils.equals(dataEntity.getDataEntityType().getName(), "hrpi_terminationinfo");
            if (isReviseDepartDate) {
                matchDateFields = matchRule.getMatchExitDateFields();
            }
            for (DynamicObject dy : dys) {
                // 有可能会存在离职日期或者状态修改一次，但是需要回写多个日期字段，所以要有个标识记录是否有日期发生过成功的回写
                boolean flag = false;
                for (String matchDateField : matchDateFields) {
                    Date matchDate = dy.getDate(matchDateField);

                    // A start date that follows a departure sits one day after it: with an old
                    // departure on the 10th, a start date on the 11th matches and is moved to the
                    // day after the new departure, so the 16th for a new departure on the 15th.
                    if (isReviseDepartDate && HRStringUtils.equals(matchDateField, "startdate")) {
                        // 如果离职异动单没改离职日变更离职状态则开始时间会在原离职日+1，如果改了离职日变更离职状态仍然要在原离职日+1
                        if (matchDate != null && !DateUtil.isSameDay(matchDate, HRDateTimeUtils.getNextDay(origEntryDate))) {
                            continue;
                        }
                        dy.set(matchDateField, HRDateTimeUtils.getNextDay(newEntryTime));
                        flag = true;
                    } else {
                        // Only fields equal to the old date by calendar day, or empty, are
                        // overwritten; a field holding any other date is left as it is.
                        if (matchDate != null && !DateUtil.isSameDay(matchDate, origEntryDate)) {
                            continue;
                        }
                        dy.set(matchDateField, newEntryTime);
                        flag = true;
                    }
                }
                // A row is returned once if at least one of its fields was set, so rows whose
                // dates all differ are neither changed nor returned.
                if (flag) {
                    changeEntities.add(dy);
                }
            }
            // Entities with no changed rows are left out of the map, so an empty map means nothing
            // needs saving.
            if (!changeEntities.isEmpty()) {
                changeEntitiesMap.put(changeEntities.getDynamicObjectType().getName(), changeEntities);
            }
        }
        return changeEntitiesMap;
    }
}
