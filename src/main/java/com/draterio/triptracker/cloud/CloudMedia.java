/*
 * Holds a single media library id as a cloud resource.
 */
package com.draterio.triptracker.cloud;

import com.draterio.apputils.CloudResource;

public class CloudMedia extends CloudResource {
	public String mediaLibraryId;
}
