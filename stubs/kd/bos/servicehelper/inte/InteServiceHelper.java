// Stand-in for the host platform (kd.bos): the user's language, from the user row of the store or the request context.
package kd.bos.servicehelper.inte;

import org.apache.commons.lang3.StringUtils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class InteServiceHelper {

    /** The "language" of the "bos_user" row (e.g. "en_US"); when blank, the request's language. */
    public static Language getUserLang(Long userId) {
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "language", new QFilter("id", "=", userId).toArray());
        String number = user == null ? null : user.getString("language");
        if (StringUtils.isBlank(number)) {
            number = RequestContext.get().getLang().name();
        }
        return new Language(number);
    }

    public static class Language {

        private final String number;

        Language(String number) {
            this.number = number;
        }

        public String getNumber() {
            return number;
        }
    }
}
