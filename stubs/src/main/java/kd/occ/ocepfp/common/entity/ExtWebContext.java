// Stand-in for the portal framework's visitor context (kd.occ.ocepfp): member, login and form context, and the screen for facts.
package kd.occ.ocepfp.common.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DataConvert;
import kd.bos.dataentity.entity.DynamicObject;

public class ExtWebContext {
    private static ExtWebContext current = new ExtWebContext();

    private long memberId;
    private boolean memberLogined;
    private final LoginContext loginContext = new LoginContext();
    private final FormContext form = new FormContext();
    private Consumer<String> out = System.out::println;

    public static ExtWebContext getCurrent() {
        return current;
    }

    public static void setCurrent(ExtWebContext ctx) {
        current = ctx;
    }

    public long getMemberId() {
        return memberId;
    }

    public boolean isMemberLogined() {
        return memberLogined;
    }

    public void login(long memberId) {
        this.memberId = memberId;
        this.memberLogined = true;
    }

    public void logout() {
        fact("logout");
        memberId = 0L;
        memberLogined = false;
    }

    public LoginContext getLoginContext() {
        return loginContext;
    }

    public FormContext getForm() {
        return form;
    }

    public void setOut(Consumer<String> out) {
        this.out = out;
    }

    /** Shows one fact line on the visitor's screen. */
    public void fact(String line) {
        out.accept(line.replace("\r", "\\r").replace("\n", "\\n"));
    }

    /** A value as the screen shows it: scalars as text, anything else as JSON. */
    public static String text(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof CharSequence || v instanceof Number || v instanceof Boolean || v instanceof Character
                || v instanceof Date || v instanceof DynamicObject || v instanceof Enum) {
            return DataConvert.toStr(v);
        }
        return JSON.toJSONString(v, SerializerFeature.MapSortField);
    }

    public static class LoginContext {
        private final Map<String, String> values = new HashMap<>();

        public String get(String scope, String key) {
            return values.get(scope + "." + key);
        }

        public void put(String scope, String key, String value) {
            values.put(scope + "." + key, value);
        }
    }

    public static class FormContext {
        private final Map<String, String> params = new HashMap<>();
        private SimpleMap<String, Object> customParam = new SimpleMap<>();

        public String getString(String key) {
            return params.get(key);
        }

        public void setParam(String key, String value) {
            params.put(key, value);
        }

        public SimpleMap<String, Object> getCustomParam() {
            return customParam;
        }

        public void setCustomParam(SimpleMap<String, Object> customParam) {
            this.customParam = customParam;
        }
    }
}
