// Stand-in for the host platform (kd.bos): a text kept per language key, "GLang" holding the default.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;

import org.apache.commons.lang3.StringUtils;

import kd.bos.context.RequestContext;

public class LocaleString extends LinkedHashMap<String, String> {

    private static final String DEFAULT_LANG = "GLang";

    public LocaleString() {
    }

    public LocaleString(String text) {
        setLocaleValue(text);
    }

    public void setLocaleValue(String text) {
        put(DEFAULT_LANG, text);
    }

    /** The text of the request's language, else the default text, else the first non-empty text of any language. */
    public String getLocaleValue() {
        RequestContext request = RequestContext.get();
        String text = request == null || request.getLang() == null ? null : get(request.getLang().name());
        if (StringUtils.isEmpty(text)) {
            text = get(DEFAULT_LANG);
        }
        if (StringUtils.isNotEmpty(text)) {
            return text;
        }
        return values().stream().filter(StringUtils::isNotEmpty).findFirst().orElse(text);
    }

    @Override
    public String toString() {
        String text = getLocaleValue();
        return text == null ? "" : text;
    }
}
