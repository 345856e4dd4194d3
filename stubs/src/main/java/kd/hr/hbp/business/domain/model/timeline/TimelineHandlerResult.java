/*
 * Stand-in: what a timeline handler did to a batch: covered rows, start/end date changes and
 * partitions (each a DataChangeInfo), removed ids, rows to save, failed rows and error messages.
 * Every list is created empty and filled by the handler.
 */
package kd.hr.hbp.business.domain.model.timeline;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class TimelineHandlerResult {

    private final List<DataChangeInfo> covers = new ArrayList<>();
    private final List<DataChangeInfo> startDateChanges = new ArrayList<>();
    private final List<DataChangeInfo> endDateChanges = new ArrayList<>();
    private final List<DataChangeInfo> partitionChanges = new ArrayList<>();
    private final List<Long> removeIds = new ArrayList<>();
    private final List<DynamicObject> newOrModifyDataList = new ArrayList<>();
    private final List<DynamicObject> failDataList = new ArrayList<>();
    private final List<String> errorMsgList = new ArrayList<>();

    public List<DataChangeInfo> getCovers() {
        return covers;
    }

    public List<DataChangeInfo> getStartDateChanges() {
        return startDateChanges;
    }

    public List<DataChangeInfo> getEndDateChanges() {
        return endDateChanges;
    }

    public List<DataChangeInfo> getPartitionChanges() {
        return partitionChanges;
    }

    public List<Long> getRemoveIds() {
        return removeIds;
    }

    public List<DynamicObject> getNewOrModifyDataList() {
        return newOrModifyDataList;
    }

    public List<DynamicObject> getFailDataList() {
        return failDataList;
    }

    public List<String> getErrorMsgList() {
        return errorMsgList;
    }

    /** One row's date change: its start and end dates before and after, or a covered row's range. */
    public static class DataChangeInfo {

        private final long id;
        private final Date beforeStartDate;
        private final Date afterStartDate;
        private final Date beforeEndDate;
        private final Date afterEndDate;
        private final boolean cover;

        public DataChangeInfo(long id, Date beforeStartDate, Date afterStartDate, Date beforeEndDate, Date afterEndDate) {
            this.id = id;
            this.beforeStartDate = beforeStartDate;
            this.afterStartDate = afterStartDate;
            this.beforeEndDate = beforeEndDate;
            this.afterEndDate = afterEndDate;
            this.cover = false;
        }

        public DataChangeInfo(long id, Date startDate, Date endDate, boolean isCover) {
            this.id = id;
            this.beforeStartDate = startDate;
            this.afterStartDate = startDate;
            this.beforeEndDate = endDate;
            this.afterEndDate = endDate;
            this.cover = isCover;
        }

        public long getId() {
            return id;
        }

        public Date getBeforeStartDate() {
            return beforeStartDate;
        }

        public Date getAfterStartDate() {
            return afterStartDate;
        }

        public Date getBeforeEndDate() {
            return beforeEndDate;
        }

        public Date getAfterEndDate() {
            return afterEndDate;
        }

        public boolean isCover() {
            return cover;
        }
    }
}
