/*
 * Collects named values into an ordered list of CloudParameter entries for sending to the cloud.
 * Date, number and binary values are first converted by TypeConverter and passed to another
 * addParam overload; every value ends up in addOrSet.
 */
package com.draterio.apputils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A cloud parameter bundle
 */
public final class CloudRecord {
	private ArrayList<CloudParameter> parameters = new ArrayList<CloudParameter>();

	public void addParam(String name, double value) {
		addParam(name, TypeConverter.nativeDoubleToSerial(value));
	}

	public void addParam(String name, int value) {
		addParam(name, TypeConverter.nativeIntToSerial(value));
	}

	public void addParam(String name, Date value) {
		addParam(name, TypeConverter.nativeDateToSerial(value));
	}

	public void addParam(String name, byte[] value) {
		addParam(name, TypeConverter.nativeBinaryToSerial(value));
	}

	/**
	 * If CloudParameter.equals finds a matching entry, the new parameter takes its place and keeps
	 * its position; otherwise the parameter is appended.
	 */
	private <T> void addOrSet(String name, T value) {
		CloudParameter param = new CloudParameter(name, value);
		int index = parameters.indexOf(param);
		if (index >= 0) {
			parameters.set(index, param);
		} else {
			parameters.add(param);
		}
	}

	public void addParam(String name, String value) {
		addOrSet(name, value);
	}

	public void addObject(String name, Object value) {
		addOrSet(name, value);
	}

	/**
	 * Returns the live list, so changes made by a caller alter this record.
	 */
	public List<CloudParameter> getParameters() {
		return parameters;
	}
}
