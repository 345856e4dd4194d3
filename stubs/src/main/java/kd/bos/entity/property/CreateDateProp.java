/*
 * Stand-in: the create-time field ("createtime").
 */
package kd.bos.entity.property;

public class CreateDateProp extends DateTimeProp {

    public CreateDateProp(String name, String alias) {
        super(name, alias, "datetime");
    }
}
