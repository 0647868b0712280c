// Stand-in for the host platform (kd.bos): the type of a data row; its name is the entity (or entry) name.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicObjectType {

    private String name;

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
