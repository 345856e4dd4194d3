/*
 * Orders records ascending by the date in the field named at construction; every record compared
 * must hold a non-null date there, or compare throws NullPointerException.
 */
package kd.hrmp.hrpi.business.application.service.impl;

import java.util.Comparator;

import kd.bos.dataentity.entity.DynamicObject;

class DateComparator implements Comparator<DynamicObject> {

	private String sortField;

	public DateComparator(String sortField) {
		this.sortField = sortField;
	}

	@Override
	public int compare(DynamicObject o1, DynamicObject o2) {
		return o1.getDate(sortField).compareTo(o2.getDate(sortField));
	}
}
