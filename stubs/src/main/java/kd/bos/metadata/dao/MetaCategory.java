/*
 * Stand-in: categories of design-time metadata; only forms are read here.
 */
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form
}
