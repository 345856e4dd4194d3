/*
 * Stand-in: a control placed on a form's design metadata; the form lists its controls and the
 * callers look for a particular kind among them.
 */
package kd.bos.metadata.form;

public class ControlAp<T> {
}
