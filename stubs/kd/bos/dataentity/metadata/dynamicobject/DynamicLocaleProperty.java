// Stand-in for the host platform (kd.bos): a multi-language text property.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicLocaleProperty extends DynamicProperty {
}
