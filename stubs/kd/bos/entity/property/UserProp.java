// Stand-in for the host platform (kd.bos): a user reference field.
package kd.bos.entity.property;

public class UserProp extends BasedataProp {
}
