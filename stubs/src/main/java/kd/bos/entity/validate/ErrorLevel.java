/*
 * Stand-in: the levels of a check's error.
 */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error,
    FatalError
}
