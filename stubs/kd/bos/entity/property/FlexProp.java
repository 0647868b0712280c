// Stand-in for the host platform (kd.bos): a flex (auxiliary properties) field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

public class FlexProp extends DynamicComplexProperty {
}
