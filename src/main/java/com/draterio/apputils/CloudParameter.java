package com.draterio.apputils;

/**
 * One named value of a {@link CloudRecord}. Two parameters are equal when their names are, so a
 * record holds each name once.
 */
public final class CloudParameter {
	private String name;
	private Object value;

	public <T> CloudParameter(String name, T value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	/**
	 * Only the name counts: parameters with one name and different values are equal and hash
	 * alike. A null name makes equals and hashCode throw.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof CloudParameter && name.equals(((CloudParameter) o).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}
}
