// Stand-in for the host platform (kd.bos): the type of a basedata entity, whose rows carry "name" and "number".
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {

    private String nameProperty = "name";
    private String numberProperty = "number";

    public String getNameProperty() {
        return nameProperty;
    }

    public String getNumberProperty() {
        return numberProperty;
    }
}
