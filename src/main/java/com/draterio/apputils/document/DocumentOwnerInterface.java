/*
 * Lets a document's owner expose its identity and document names, and receive error text.
 */
package com.draterio.apputils.document;

public interface DocumentOwnerInterface
{
	String getPresentationId();

	String[] getDocumentNames();
	
	boolean hasDocuments();
	
	void 	setErrorFromIFS(String errorFromIFS);
	
	String 	getErrorFromIFS();
}
