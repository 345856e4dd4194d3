/*
 * Constants of the generic batch save and delete of person data. MAX_INDEX is the rank of entities
 * that are neither core entities nor configured attachments (bills): it lies above every fixed
 * rank, so they are saved last and deleted first.
 */
package kd.hrmp.hrpi.common.constants;

public interface HRPIGenericConstants {

    int MAX_INDEX = 9999;
}
