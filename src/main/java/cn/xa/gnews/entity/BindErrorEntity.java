package cn.xa.gnews.entity;

import java.util.List;

/** Error body of /api/user/bindcode: {"errors":{"mobile":[..]}} or {"errors":{"email":[..]}}. */
public class BindErrorEntity {
    public ErrorsBean errors;

    public static class ErrorsBean {
        public List<String> mobile;
        public List<String> email;
    }
}
