/*
 * Stand-in: the type every entity of the schema gets.
 */
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    public BillEntityType(String name, String alias) {
        super(name, alias);
    }
}
