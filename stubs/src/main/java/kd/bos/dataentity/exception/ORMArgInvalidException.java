/*
 * Stand-in: thrown when a property is read or written on an object whose type does not declare it.
 */
package kd.bos.dataentity.exception;

public class ORMArgInvalidException extends RuntimeException {

    public ORMArgInvalidException(String message) {
        super(message);
    }
}
