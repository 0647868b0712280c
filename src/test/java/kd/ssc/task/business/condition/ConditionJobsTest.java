/*
 * Checks the condition helpers against saved ssc_condition_field and ssc_apply_condition rows and
 * against registered entity types. setUp wipes those entities and task_taskbill, registers
 * bos_org, bos_user and a base-data type tk10_dept, then saves nine enabled fields of types "1" to
 * "9" plus one draft field and one disabled field. The ConditionDataQueryHelper tests cover field,
 * condition and bound-bill lookups. The ConditionFilterHelper tests cover the entity type built
 * from the fields and the field names read back from a condition's filterRow JSON.
 */
package kd.ssc.task.business.condition;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.*;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ConditionJobsTest {

    /**
     * Combo items in the JSON form that the combo field is expected to turn into one value and
     * caption pair each.
     */
    private static final String COMBO = "{\"items\":[{\"Value\":\"A\",\"Caption\":\"Alpha\"},{\"Value\":\"B\",\"Caption\":\"Beta\"}]}";

    @BeforeEach
    void setUp() {
        for (String e : new String[]{"ssc_condition_field", "ssc_apply_condition", "task_taskbill"}) {
            DeleteServiceHelper.delete(e, null);
        }
        // These types must be registered before the ConditionFilterHelper tests read the
        // referenced types. Each type gets name, number and remark, yet only name and number are
        // expected on the built references.
        type(new MainEntityType(), "bos_org");
        type(new MainEntityType(), "bos_user");
        type(new BasedataEntityType(), "tk10_dept");
        field(10001, "dept", "1", "tk10_dept", null);
        field(10002, "remark", "2", null, null);
        field(10003, "urgent", "3", null, null);
        field(10004, "level", "4", null, COMBO);
        field(10005, "day", "5", null, null);
        field(10006, "amount", "6", null, null);
        field(10007, "org", "7", null, null);
        field(10008, "applier", "8", null, null);
        field(10009, "odd", "9", null, null);
        // 10010 has status "A" and 10011 has enable "0", and neither has a name. Neither is
        // expected among the enabled fields, though 10011 is still found by number.
        save(row("ssc_condition_field", 10010, "number", "draft", "status", "A", "enable", "1", "fieldtype", "2"));
        save(row("ssc_condition_field", 10011, "number", "off", "status", "C", "enable", "0", "fieldtype", "2"));
    }

    private static void type(MainEntityType t, String name) {
        t.setName(name);
        for (String p : new String[]{"name", "number", "remark"}) {
            TextProp prop = new TextProp();
            prop.setName(p);
            prop.setDisplayName(new LocaleString(p.toUpperCase()));
            t.addProperty(prop);
        }
        EntityMetadataCache.register(t);
    }

    private static void field(long id, String number, String type, String basedata, String combo) {
        // Each display name is the number plus "名", which job09 checks on every built property.
        save(row("ssc_condition_field", id, "number", number, "name", number + "名", "status", "C", "enable", "1",
                "fieldtype", type, "basedatatype", basedata, "comboitemjson_tag", combo));
    }

    /**
     * Unlike BoardRows.row, this only builds the object; callers save it separately, and unsaved
     * results serve as references.
     */
    private static DynamicObject row(String entity, long id, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set("id", id);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    private static void save(DynamicObject o) {
        SaveServiceHelper.save(new DynamicObject[]{o});
    }

    private static void condition(long id, String json) {
        // conditionjson gets a filler "x", and the tests expect the field names to come from
        // conditionjson_tag.
        save(row("ssc_apply_condition", id, "orgssc", 10090L, "conditionjson", "x", "conditionjson_tag", json));
    }

    private static String json(String... names) {
        StringBuilder sb = new StringBuilder("{\"filterRow\":[");
        for (String n : names) {
            // The bare prefix {"filterRow":[ is 14 characters long, so a comma goes in only once
            // the first element has been appended.
            sb.append(sb.length() > 14 ? "," : "").append("{\"fieldName\":\"").append(n).append("\",\"compareType\":\"67\"}");
        }
        return sb.append("]}").toString();
    }

    private static List<String> names(EntityType t) {
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty p : t.getProperties()) {
            names.add(p.getName());
        }
        return names;
    }

    @Test
    void job08_conditionFieldQueries() {
        List<String> enabled = Arrays.asList("dept", "remark", "urgent", "level", "day", "amount", "org", "applier", "odd");
        List<String> got = new ArrayList<>();
        ConditionDataQueryHelper.queryAllConditionField().forEach(r -> got.add(r.getString("number")));
        assertEquals(enabled, got);
        assertEquals(9, ConditionDataQueryHelper.queryConFields().size());
        assertEquals("tk10_dept", ConditionDataQueryHelper.queryConFields().get(0).getString("basedatatype"));

        // Lookup by number ignores enable: the disabled "off" is found, and "nosuch" is simply
        // absent from the map.
        Map<String, Long> ids = ConditionDataQueryHelper.queryFieldIdByNumber(new HashSet<>(Arrays.asList("org", "off", "nosuch")));
        assertEquals(2, ids.size());
        assertEquals(10007L, ids.get("org"));
        assertEquals(10011L, ids.get("off"));
        // A null set gives an empty map, not null.
        assertTrue(ConditionDataQueryHelper.queryFieldIdByNumber(null).isEmpty());

        condition(10020, json("amount"));
        condition(10021, json("org.number"));
        assertEquals(json("amount"), ConditionDataQueryHelper.queryConditionInfoById(10020L).getString("conditionjson_tag"));
        assertNull(ConditionDataQueryHelper.queryConditionInfoById(10029L));
        assertNull(ConditionDataQueryHelper.queryConditionInfoById(0L));
        // The array lookup returns the rows it finds, two of three here; an empty or null array
        // gives null instead of an empty list.
        assertEquals(2, ConditionDataQueryHelper.queryConditionInfoById(new Long[]{10020L, 10021L, 10029L}).size());
        assertEquals(10090L, ConditionDataQueryHelper.queryConditionInfoById(new Long[]{10021L}).get(0).getLong("orgssc"));
        assertNull(ConditionDataQueryHelper.queryConditionInfoById(new Long[0]));
        assertNull(ConditionDataQueryHelper.queryConditionInfoById((Long[]) null));
    }

    @Test
    void job08_bindBillNumbersOfApplyCondition() {
        // Neither apply condition is saved; the task bills only reference their ids.
        DynamicObject cond = row("ssc_apply_condition", 10020);
        DynamicObject other = row("ssc_apply_condition", 10021);
        save(row("task_taskbill", 10030, "applycond", cond, "bindbill", row("bos_entityobject", 10040, "number", "er_bill")));
        save(row("task_taskbill", 10031, "applycond", cond, "bindbill", row("bos_entityobject", 10040, "number", "er_bill")));
        save(row("task_taskbill", 10032, "applycond", cond, "bindbill", row("bos_entityobject", 10041, "number", "ap_bill")));
        save(row("task_taskbill", 10033, "applycond", other, "bindbill", row("bos_entityobject", 10042, "number", "gl_bill")));
        // The result is a set of distinct numbers: er_bill, bound by two task bills, appears once,
        // and gl_bill belongs to the other condition.
        assertEquals(new HashSet<>(Arrays.asList("er_bill", "ap_bill")), ConditionDataQueryHelper.queryBindBillNumByApplyCondId(10020L));
        assertTrue(ConditionDataQueryHelper.queryBindBillNumByApplyCondId(10029L).isEmpty());
        assertTrue(ConditionDataQueryHelper.queryBindBillNumByApplyCondId(0L).isEmpty());
        assertTrue(ConditionDataQueryHelper.queryBindBillNumByApplyCondId(null).isEmpty());
    }

    @Test
    void job09_conditionEntityTypeAndFields() {
        MainEntityType t = ConditionFilterHelper.buildConFieldEntityType();
        assertEquals("condition_field_data", t.getName());
        // Eight properties in field order; "odd" (type "9"), the draft field and the disabled
        // field are not expected among them.
        assertEquals(Arrays.asList("dept", "remark", "urgent", "level", "day", "amount", "org", "applier"), names(t));
        // The expected property class for each field type "1" to "8", in the order the fields were
        // saved.
        Class<?>[] kinds = {BasedataProp.class, TextProp.class, BooleanProp.class, ComboProp.class,
                DateProp.class, DecimalProp.class, OrgProp.class, UserProp.class};
        for (int i = 0; i < kinds.length; i++) {
            DynamicProperty p = (DynamicProperty) t.getProperties().get(i);
            assertEquals(kinds[i], p.getClass());
            assertEquals(p.getName() + "名", p.getDisplayName().getLocaleValue());
        }
        BasedataProp dept = (BasedataProp) t.getProperties().get(0);
        assertEquals("tk10_dept", dept.getBaseEntityId());
        // The reference id property is the field number plus "_id"; the same holds for org and
        // applier below.
        assertEquals("dept_id", dept.getRefIdPropName());
        assertEquals(Arrays.asList("name", "number"), names((EntityType) dept.getComplexType()));
        List<ValueMapItem> items = ((ComboProp) t.getProperties().get(3)).getComboItems();
        assertEquals(2, items.size());
        assertEquals("B", items.get(1).getValue());
        // Each JSON Value becomes an item's value and each Caption becomes its name.
        assertEquals("Beta", items.get(1).getName().getLocaleValue());
        for (int i = 6; i < 8; i++) {
            BasedataProp ref = (BasedataProp) t.getProperties().get(i);
            // The type "7" and type "8" fields are expected to reference bos_org and bos_user even
            // though their rows set no basedatatype.
            assertEquals(i == 6 ? "bos_org" : "bos_user", ref.getComplexType().getName());
            assertEquals(Arrays.asList("name", "number"), names((EntityType) ref.getComplexType()));
            assertEquals(ref.getName() + "_id", ref.getRefIdPropName());
        }

        condition(10020, json("org.number", "amount", "dept.name", "nosuch"));
        condition(10021, json("applier", "level"));
        condition(10022, "");
        // Looked up by id, dotted names are cut to the field before the dot, and the unknown
        // "nosuch" is dropped.
        assertEquals(new HashSet<>(Arrays.asList("org", "amount", "dept")), ConditionFilterHelper.getFieldsOfCondition(10020L));
        assertEquals(new HashSet<>(Arrays.asList("org.number", "amount", "dept.name")),
                ConditionFilterHelper.getFieldsOfCondition(json("org.number", "amount", "dept.name", "remark.x")));
        Map<Long, java.util.Set<String>> all = ConditionFilterHelper.getFieldsOfConditions(new Long[]{10020L, 10021L, 10022L, 10029L});
        // Only conditions with fields come back: 10022 has an empty JSON tag and 10029 does not
        // exist. Unlike the single-id call, the paths stay whole here.
        assertEquals(2, all.size());
        assertEquals(new HashSet<>(Arrays.asList("org.number", "amount", "dept.name")), all.get(10020L));
        assertEquals(new HashSet<>(Arrays.asList("applier", "level")), all.get(10021L));
    }

    @Test
    void job09_missingConditionsGiveNull() {
        condition(10022, "");
        // An empty JSON tag, a missing id and empty JSON text all give null, and so does an empty
        // id array.
        assertNull(ConditionFilterHelper.getFieldsOfCondition(10022L));
        assertNull(ConditionFilterHelper.getFieldsOfCondition(10029L));
        assertNull(ConditionFilterHelper.getFieldsOfCondition(""));
        assertNull(ConditionFilterHelper.getFieldsOfConditions(new Long[0]));
    }
}
