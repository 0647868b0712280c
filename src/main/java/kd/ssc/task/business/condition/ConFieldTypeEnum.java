/*
 * Maps each condition-field type code stored in the field table to a platform property class, and
 * builds a configured DynamicProperty for that type. Each constant overrides buildProp. Shared
 * helpers give every property a display name, a name and an alias, and the reference types (base
 * data, org, user) also get a sub-entity type holding name and number plus a "<name>_id"
 * reference-id property. getTypeEnum selects the constant from its stored code. The meaning of
 * buildProp's third argument depends on the type: the referenced entity number for BASE_DATA, the
 * items JSON for COMBO, and it is ignored for the rest.
 */
package kd.ssc.task.business.condition;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.UserProp;
import kd.bos.util.StringUtils;

/**
 * 条件字段的字段类型对象属性的映射
 */
public enum ConFieldTypeEnum {

    /**
     * 基础资料
     */
    BASE_DATA("1", BasedataProp.class) {
        // Builds a base-data property that refers to the entity whose number is passed as the
        // third argument. That entity's metadata must be a BasedataEntityType, because the cast
        // below requires it.
        @Override
        public DynamicProperty buildProp(String number, String name, String refEntityNumber) {
            BasedataProp bsProp = new BasedataProp();
            setPropBaseInfo(bsProp, number, name); // 基本属性
            bsProp.setBaseEntityId(refEntityNumber);

            MainEntityType dt = EntityMetadataCache.getDataEntityType(refEntityNumber);
            BasedataEntityType basedataEntityType = (BasedataEntityType) dt;
            // The referenced entity's name and number properties are the only fields passed to
            // getSubEntityType, which narrows the complex type to those two.
            List<String> refProps = new ArrayList<>(2);
            refProps.add(basedataEntityType.getNameProperty());
            refProps.add(basedataEntityType.getNumberProperty());
            EntityType refEntityType = basedataEntityType.getSubEntityType(refProps);

            // 引用实体、引用类型与引用id属性
            bsProp.setBaseEntityId(dt.getName());
            bsProp.setComplexType(refEntityType);
            // This has to run after setPropBaseInfo, because the reference-id name is derived from
            // the name that setPropBaseInfo sets.
            buildRefIdProp(bsProp);

            return bsProp;
        }
    },
    /**
     * 文本
     */
    TEXT("2", TextProp.class) {
        @Override
        public DynamicProperty buildProp(String number, String name, String extInfo) {
            TextProp textProp = new TextProp();
            setPropBaseInfo(textProp, number, name);
            return textProp;
        }
    },
    /**
     * 是否
     */
    BOOLE("3", BooleanProp.class) {
        @Override
        public DynamicProperty buildProp(String number, String name, String extInfo) {
            BooleanProp booleanProp = new BooleanProp();
            setPropBaseInfo(booleanProp, number, name);
            return booleanProp;
        }
    },
    /**
     * 下拉列表
     */
    COMBO("4", ComboProp.class) {
        // itemsJson is expected in the form {"items":[{"Value":...,"Caption":...}]}.
        @Override
        public DynamicProperty buildProp(String number, String name, String itemsJson) {
            ComboProp comboProp = new ComboProp();
            setPropBaseInfo(comboProp, number, name);
            buildComboItems(comboProp, itemsJson);
            return comboProp;
        }

        private void buildComboItems(ComboProp combo, String itemsJson) {
            // A null or empty string leaves the combo property with no items.
            if (StringUtils.isEmpty(itemsJson)) {
                return;
            }
            // Entries are appended to the list returned by getComboItems, and no setter is called
            // afterwards.
            List<ValueMapItem> comboItems = combo.getComboItems();
            JSONObject extraInfo = JSON.parseObject(itemsJson);
            JSONArray items = extraInfo.getJSONArray("items");
            for (Object item : items) {
                JSONObject itemJson = (JSONObject) item;
                ValueMapItem vmItem = new ValueMapItem();
                // The keys are read exactly as "Value" and "Caption". For example,
                // {"items":[{"Value":"A","Caption":"Yes"}]} adds one item with value "A" and
                // display name "Yes".
                vmItem.setValue(itemJson.getString("Value"));
                vmItem.setName(new LocaleString(itemJson.getString("Caption")));
                comboItems.add(vmItem);
            }
        }
    },
    /**
     * 日期
     */
    DATE("5", DateProp.class) {
        @Override
        public DynamicProperty buildProp(String number, String name, String extInfo) {
            DateProp dateProp = new DateProp();
            setPropBaseInfo(dateProp, number, name);
            return dateProp;
        }
    },
    /**
     * 数值
     */
    NUMERIC("6", DecimalProp.class) {
        @Override
        public DynamicProperty buildProp(String number, String name, String extInfo) {
            DecimalProp decimalProp = new DecimalProp();
            setPropBaseInfo(decimalProp, number, name);
            return decimalProp;
        }
    },
    /**
     * 组织
     */
    ORG("7", OrgProp.class) {
        // The referenced entity is always bos_org, so extInfo is not used here.
        @Override
        public DynamicProperty buildProp(String number, String name, String extInfo) {
            OrgProp orgProp = new OrgProp();
            setPropBaseInfo(orgProp, number, name);

            List<String> refProps = new ArrayList<>(2);
            refProps.add("name");
            refProps.add("number");
            DynamicObjectType refPropType = EntityMetadataCache.getSubDataEntityType("bos_org", refProps);
            orgProp.setComplexType(refPropType);
            // OrgProp is accepted where buildRefIdProp expects a BasedataProp, so it is a subtype
            // of BasedataProp, and it gets the same "_id" reference property as base data.
            buildRefIdProp(orgProp);
            return orgProp;
        }
    },
    /**
     * 人员
     */
    USER("8", UserProp.class) {
        // The referenced entity is always bos_user, and it is built the same way as ORG with name
        // and number only.
        @Override
        public DynamicProperty buildProp(String number, String name, String extInfo) {
            UserProp userProp = new UserProp();
            setPropBaseInfo(userProp, number, name);

            List<String> refProps = new ArrayList<>(2);
            refProps.add("name");
            refProps.add("number");
            DynamicObjectType refPropType = EntityMetadataCache.getSubDataEntityType("bos_user", refProps);
            userProp.setComplexType(refPropType);
            buildRefIdProp(userProp);
            return userProp;
        }
    };

    /**
     * 与字段类型表中字段类型字段对应的值
     */
    private final String value;
    /**
     * The property class that this constant's buildProp instantiates, exposed through getPropType.
     */
    private final Class<?> propType;

    ConFieldTypeEnum(String value, Class<?> propType) {
        this.value = value;
        this.propType = propType;
    }

    public String getValue() {
        return value;
    }

    /**
     * Scans the constants in declaration order and returns the first whose code equals the
     * argument. For example, "4" returns COMBO, while an unknown code or null returns null.
     */
    public static ConFieldTypeEnum getTypeEnum(String value) {
        for (ConFieldTypeEnum type : ConFieldTypeEnum.values()) {
            if (type.getValue().equals(value)) {
                return type;
            }
        }
        return null;
    }

    public Class<?> getPropType() {
        return propType;
    }

    /**
     * number becomes the property name, name becomes the display text, and extInfo carries the
     * type-specific data.
     */
    public abstract DynamicProperty buildProp(String number, String name, String extInfo);

    /**
     * For example, number "amount" with name "Amount" produces property name "amount", alias
     * "famount" and display name "Amount".
     */
    private static void setPropBaseInfo(DynamicProperty prop, String number, String name) {
        prop.setDisplayName(new LocaleString(name));
        prop.setName(number);
        prop.setAlias("f" + number);
    }

    /**
     * For a property named "org", this creates a reference-id property "org_id" and registers it
     * both as an object and by its name.
     */
    private static void buildRefIdProp(BasedataProp bs) {
        DynamicSimpleProperty refIdProp = bs.createRefIDProp();
        refIdProp.setName(bs.getName() + "_id");
        bs.setRefIdProp(refIdProp);
        bs.setRefIdPropName(refIdProp.getName());
    }
}
