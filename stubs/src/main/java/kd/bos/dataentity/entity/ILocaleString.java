/*
 * Stand-in: multilingual text.
 */
package kd.bos.dataentity.entity;

public interface ILocaleString {

    String getLocaleValue();

    String getItem(String lang);
}
