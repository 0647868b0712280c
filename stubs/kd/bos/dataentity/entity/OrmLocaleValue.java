// Stand-in for the host platform (kd.bos): the value of a multi-language field, a text per language key.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {

    public void setItem(String lang, String text) {
        put(lang, text);
    }
}
