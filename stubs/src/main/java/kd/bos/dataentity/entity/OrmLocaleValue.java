/*
 * Stand-in: the value a multilingual field holds on an object (language code -> text).
 */
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
}
