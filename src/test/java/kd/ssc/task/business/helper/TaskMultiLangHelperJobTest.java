/*
 * Tests how TaskMultiLangHelper picks text out of JSON objects keyed by language, fills
 * OrmLocaleValue maps and builds task subject remarks from captions of registered entity metadata.
 * Each test runs with a request language of en_US and restores the caller's context afterwards.
 * Users are saved with a language so that text can be resolved for a given user, for a language
 * code or for the request. The subject test registers a bill type with a text field and an org
 * reference field, then reads the remark again after a caption change, a long prefix and bad
 * inputs.
 */
package kd.ssc.task.business.helper;

import static org.junit.jupiter.api.Assertions.*;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.Lang;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class TaskMultiLangHelperJobTest {

    private static final String TASK = "{\"zh_CN\":\"任务\",\"en_US\":\"Task\"}";
    private RequestContext saved;

    @BeforeEach
    void setUp() {
        saved = RequestContext.get();
        RequestContext ctx = new RequestContext();
        ctx.setLang(Lang.en_US);
        RequestContext.set(ctx);
        // Only users with ids from 10000 up to but not including 20000 are deleted, which covers
        // the users this class saves.
        DeleteServiceHelper.delete("bos_user", new QFilter("id", ">=", 10000L).and("id", "<", 20000L).toArray());
        DeleteServiceHelper.delete("task_tasksubject", null);
    }

    @AfterEach
    void tearDown() {
        RequestContext.set(saved);
    }

    private static DynamicObject save(String entity, long id, String k, Object v) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set("id", id);
        o.set(k, v);
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    /**
     * Returns the same property with its name and a one-string caption set, typed as the caller's
     * class so it can be used right away.
     */
    private static <P extends DynamicProperty> P prop(P p, String name, String caption) {
        p.setName(name);
        p.setDisplayName(new LocaleString(caption));
        return p;
    }

    @Test
    void job16_textForRequestUserOrGivenLanguage() {
        // With no user or language given, the request language en_US picks "Task".
        assertEquals("Task", TaskMultiLangHelper.getStringByMultiLangJsonOrDefault(TASK));
        save("bos_user", 10101, "language", "zh_CN");
        save("bos_user", 10102, "language", "");
        assertEquals("任务", TaskMultiLangHelper.getStringByMultiLangJsonOrDefault(TASK, 10101L));
        // A user with an empty language, like the unsaved 10109, falls back to the request
        // language.
        assertEquals("Task", TaskMultiLangHelper.getStringByMultiLangJsonOrDefault(TASK, 10102L));
        assertEquals("Task", TaskMultiLangHelper.getStringByMultiLangJsonOrDefault(TASK, 10109L));
        assertEquals("任务", TaskMultiLangHelper.getStringByMultiLangJsonOrDefault(TASK, "zh_CN"));

        // An empty zh_CN value is skipped and en_US is used.
        assertEquals("Task", TaskMultiLangHelper.getStringByMultiLangJsonOrDefault("{\"zh_CN\":\"\",\"zh_TW\":null,\"en_US\":\"Task\"}", "zh_CN"));
        // A missing zh_CN takes the "GLang" value before en_US, and an empty "GLang" value is
        // returned as "" rather than falling through to en_US.
        assertEquals("G", TaskMultiLangHelper.getStringByMultiLangJsonOrDefault("{\"en_US\":\"E\",\"GLang\":\"G\"}", "zh_CN"));
        assertEquals("", TaskMultiLangHelper.getStringByMultiLangJsonOrDefault("{\"en_US\":\"E\",\"GLang\":\"\"}", "zh_CN"));
        assertEquals("", TaskMultiLangHelper.getStringByMultiLangJsonOrDefault("{\"en_US\":\"\"}", "zh_CN"));
        // Text that is not JSON comes back unchanged, and null gives "".
        assertEquals("plain", TaskMultiLangHelper.getStringByMultiLangJsonOrDefault("plain", "zh_CN"));
        assertEquals("", TaskMultiLangHelper.getStringByMultiLangJsonOrDefault((String) null));
    }

    @Test
    void job16_localeValues() {
        OrmLocaleValue v = new OrmLocaleValue();
        v.setItem("zh_TW", "舊");
        // The same object comes back; the JSON null replaces the old zh_TW text while keeping the
        // key.
        assertSame(v, TaskMultiLangHelper.setLocaleValueByMultiLangJson("{\"zh_CN\":\"任务\",\"zh_TW\":null}", v));
        assertEquals("任务", v.get("zh_CN"));
        assertTrue(v.containsKey("zh_TW") && v.get("zh_TW") == null);
        // Plain text is put under the request language en_US.
        TaskMultiLangHelper.setLocaleValueByMultiLangJson("plain", v);
        assertEquals("plain", v.get("en_US"));
        // An empty string adds nothing, leaving the three keys zh_CN, zh_TW and en_US.
        assertEquals(3, TaskMultiLangHelper.setLocaleValueByMultiLangJson("", v).size());
        assertNull(TaskMultiLangHelper.setLocaleValueByMultiLangJson(TASK, null));

        OrmLocaleValue d = new OrmLocaleValue();
        d.setItem("GLang", "Def");
        // en_US is copied from "GLang" only while it is absent, so the later "New" leaves "Def" in
        // place.
        assertEquals("Def", TaskMultiLangHelper.setLocaleValueDefault(d).get("en_US"));
        d.setItem("GLang", "New");
        assertEquals("Def", TaskMultiLangHelper.setLocaleValueDefault(d).get("en_US"));
        assertNull(TaskMultiLangHelper.setLocaleValueDefault(null));
    }

    @Test
    void job17_taskSubjectJoinsRulesWithCaptions() {
        MainEntityType bill = new MainEntityType();
        bill.setName("tk10_bill");
        EntityType org = new EntityType();
        org.setName("bos_org");
        org.addProperty(prop(new TextProp(), "name", "名称"));
        BasedataProp orgProp = prop(new BasedataProp(), "org", "组织");
        orgProp.setComplexType(org);
        TextProp billNo = prop(new TextProp(), "billno", "单据编号");
        bill.addProperty(billNo);
        bill.addProperty(orgProp);
        EntityMetadataCache.register(bill);

        DynamicObject subject = save("task_tasksubject", 10110, "number", "S1");
        // Four rules of prefix, field and suffix: a bracketed billno, the nested org.name, "name"
        // (not a field of the bill) and an all-empty rule. The expected text has three dash-joined
        // parts, the last one empty.
        String[][] rules = {{"[", "billno", "]"}, {null, "org.name", null}, {null, "name", null}, {"", "", ""}};
        for (String[] r : rules) {
            DynamicObject e = subject.getDynamicObjectCollection("entryentity").addNew();
            e.set("pretext", r[0]);
            e.set("billfield", r[1]);
            e.set("posttext", r[2]);
        }
        SaveServiceHelper.save(new DynamicObject[]{subject});
        // Before an en_US caption exists, the caption given to LocaleString is shown; nested
        // fields join the captions of each level with ".".
        assertEquals("[单据编号]-组织.名称-", TaskMultiLangHelper.getTaskSubjectRemarkByMulLang(10110L, "tk10_bill"));
        billNo.getDisplayName().put("en_US", "Bill No.");
        assertEquals("[Bill No.]-组织.名称-", TaskMultiLangHelper.getTaskSubjectRemarkByMulLang(10110L, "tk10_bill"));

        // A 300-character prefix is cut so the remark is exactly 255 characters, leaving no room
        // for the rest.
        subject.getDynamicObjectCollection("entryentity").get(0).set("pretext", StringUtils.repeat('x', 300));
        SaveServiceHelper.save(new DynamicObject[]{subject});
        assertEquals(StringUtils.repeat('x', 255), TaskMultiLangHelper.getTaskSubjectRemarkByMulLang(10110L, "tk10_bill"));

        // An unknown subject, a zero or null id, or an empty entity name gives null.
        assertNull(TaskMultiLangHelper.getTaskSubjectRemarkByMulLang(10119L, "tk10_bill"));
        assertNull(TaskMultiLangHelper.getTaskSubjectRemarkByMulLang(0L, "tk10_bill"));
        assertNull(TaskMultiLangHelper.getTaskSubjectRemarkByMulLang(null, "tk10_bill"));
        assertNull(TaskMultiLangHelper.getTaskSubjectRemarkByMulLang(10110L, ""));
    }
}
