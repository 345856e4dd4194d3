/*
 * Stand-in: the creator field ("creator"), a reference to a user.
 */
package kd.bos.entity.property;

public class CreaterProp extends BasedataProp {

    public CreaterProp(String name, String alias, String refEntity) {
        super(name, alias, refEntity);
    }
}
