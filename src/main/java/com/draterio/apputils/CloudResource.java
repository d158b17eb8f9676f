package com.draterio.apputils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * A Cloud resource is any record that the Cloud can interpret and send to the connect client.
 */
public class CloudResource extends CloudRequestRecord {

	/**
	 * Flag indicating if this resource has returned any errors
	 * 
	 * @return has any error occurred
	 */
	public boolean hasError() {
		return cloudError != null;
	}

	/**
	 * Error data. May return null. Should always be checked first before inspecting any data from a resource
	 * 
	 * @return record error
	 */
	public CloudError getError() {
		return cloudError;
	}

	private CloudError cloudError;

	/**
	 * Builds parameters from every non-static field, including inherited ones, named by the field
	 * with its first letter upper-cased, e.g. field "orderNo" becomes key "OrderNo".
	 */
	public CloudRecord toCloudRecord() {
		CloudRecord cloudRecord = new CloudRecord();

		List<Field> fields = getInheritedFields(getClass());

		for (Field field : fields) {

			if (!Modifier.isStatic(field.getModifiers()) && !field.isAnnotationPresent(CloudResourceExcludeClassMember.class)
					&& !field.isAnnotationPresent(CloudResourceExcludeClassMemberOnSend.class)) {

				Object resultObject;

				try {
					String key = capitalizeFirstChar(field.getName());
					// Values are read through a public getter named "get" plus the key; a field
					// without one is silently left out.
					Method method = getClass().getMethod("get" + key);
					resultObject = method.invoke(this);

					if (field.getType() == String.class) {
						cloudRecord.addParam(key, (String) resultObject);
					} else if (field.getType() == Date.class) {
						cloudRecord.addParam(key, (Date) resultObject);
					} else if (field.getType() == int.class) {
						// Unboxing a null Integer or Double throws NullPointerException, which
						// none of the catches below handle.
						cloudRecord.addParam(key, ((Integer) resultObject).intValue());
					} else if (field.getType() == byte[].class) {
						cloudRecord.addParam(key, (byte[]) resultObject);
					} else if (field.getType() == double.class) {
						cloudRecord.addParam(key, ((Double) resultObject).doubleValue());
					} else {
						// Unknown types are added as the getter returned them.
						cloudRecord.addObject(key, resultObject);
					}

				} catch (IllegalArgumentException e) {
					// field cannot be read, ignore it
				} catch (IllegalAccessException e) {
					// field cannot be read, ignore it
				} catch (SecurityException e) {
					// field cannot be read, ignore it
				} catch (NoSuchMethodException e) {
					// no getter for this field, ignore it
				} catch (InvocationTargetException e) {
					// getter failed, ignore this field
				}
			}
		}

		return cloudRecord;
	}

	private static List<Field> getInheritedFields(Class<?> type) {
		List<Field> fields = new ArrayList<Field>();
		// Walks up to Object, so subclass fields come before those of superclasses, including this
		// class's own cloudError.
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			fields.addAll(Arrays.asList(c.getDeclaredFields()));
		}
		return fields;
	}

	private String capitalizeFirstChar(String name) {
		// Throws on an empty name; field names are never empty.
		return Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}
}
