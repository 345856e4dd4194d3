/*
 * One entry of a single-date service-year request: the id (employee, assignment or relation, as
 * the request's HRModelType says) and the date to calculate on.
 */
package kd.sdk.hr.hrpi.common.entity;

import java.util.Date;

public class CalcServiceYearQueryParam {

    private Long id;

    private Date date;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    @Override
    public String toString() {
        return "CalcServiceYearQueryParam{id=" + id + ", date=" + date + "}";
    }
}
