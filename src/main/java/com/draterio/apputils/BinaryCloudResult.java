package com.draterio.apputils;

import org.apache.http.HttpEntity;

import java.io.IOException;
import java.io.InputStream;

/**
 * The body of a binary resource fetched from the cloud, read as a stream.
 */
public final class BinaryCloudResult {
	private HttpEntity entity;

	public BinaryCloudResult(HttpEntity entity) {
		this.entity = entity;
	}

	/**
	 * Each call asks the entity again, so a non-repeatable entity's content can be read only once.
	 */
	public InputStream getInputStream() throws IOException {
		return entity.getContent();
	}
}
