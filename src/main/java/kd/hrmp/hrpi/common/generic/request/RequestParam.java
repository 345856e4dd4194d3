/*
 * A generic batch request as parsed: who calls, the operation it runs under, the entity it comes
 * from, whether all records must succeed, and the records.
 */
package kd.hrmp.hrpi.common.generic.request;

import java.util.List;

public class RequestParam {

    private String caller;

    private String operate;

    private String originEntityNumber;

    private Boolean mustAllSuccess;

    private List<ChgInfo> data;

    public String getCaller() {
        return caller;
    }

    public void setCaller(String caller) {
        this.caller = caller;
    }

    public String getOperate() {
        return operate;
    }

    public void setOperate(String operate) {
        this.operate = operate;
    }

    public String getOriginEntityNumber() {
        return originEntityNumber;
    }

    public void setOriginEntityNumber(String originEntityNumber) {
        this.originEntityNumber = originEntityNumber;
    }

    public Boolean getMustAllSuccess() {
        return mustAllSuccess;
    }

    public void setMustAllSuccess(Boolean mustAllSuccess) {
        this.mustAllSuccess = mustAllSuccess;
    }

    public List<ChgInfo> getData() {
        return data;
    }

    public void setData(List<ChgInfo> data) {
        this.data = data;
    }
}
