/*
 * Stand-in: in/out parameter of one user operation: the user id, the field values (data map,
 * bos_user field -> value) and a caller tag going in; success, message and the user id coming back.
 */
package kd.bos.permission.model;

import java.util.HashMap;
import java.util.Map;

public class UserParam {

    private long id;
    private Map<String, Object> dataMap = new HashMap<>();
    private Long customUserId;
    private boolean success;
    private String msg;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Map<String, Object> getDataMap() {
        return dataMap;
    }

    public void setDataMap(Map<String, Object> dataMap) {
        this.dataMap = dataMap;
    }

    public Long getCustomUserId() {
        return customUserId;
    }

    public void setCustomUserId(Long customUserId) {
        this.customUserId = customUserId;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
