// Stand-in for the host platform (kd.bos): an organisation reference field.
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {
}
