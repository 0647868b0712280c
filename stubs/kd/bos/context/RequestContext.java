// Stand-in for the host platform (kd.bos): the current request's user and language, set by the host part.
package kd.bos.context;

public class RequestContext {

    private static volatile RequestContext current;

    private String userId;
    private Lang lang = Lang.zh_CN;

    public static RequestContext get() {
        return current;
    }

    /** The host part sets the context the following calls run in. */
    public static void set(RequestContext context) {
        current = context;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }
}
