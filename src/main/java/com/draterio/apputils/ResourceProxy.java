/*
 * Typed front end for an IFSCloudClient that is built from the context given to the constructor.
 * The constructor also derives the array class of the sample resource. Every get, put and
 * getNoAuthentication overload forwards to the client with that array class and casts the result
 * to T[]. The overloads differ by an optional account or base URL, and by whether the request data
 * arrives as a CloudRecord or a CloudRequestRecord. URL parameters, compression and the online
 * check act on that same client instance, so they are shared with the request methods.
 */
package com.draterio.apputils;

import android.content.Context;

import java.lang.reflect.Array;

/**
 * Client that can perform HTTP operations on IFS Cloud Resources.
 *  
 * @param <T> The resource class this Client can operate on.
 */
public abstract class ResourceProxy<T extends CloudResource> {
	/** An internal cloud client that directs authenticated server calls. */
	private IFSCloudClient client;
	/** Class type used to parse arrays with the correct class. */
	private Class<?> arrayClass;
	
	
	/**
	 * Client used to perform operations on a cloud Resource. 
	 *
	 * @param context the context of the current application
	 * @param resourceType a Cloud Resource that this Proxy can operate on.
	 * Generally, this is a Resource of the type you're trying to operate on,
	 * as opposed to a seperate object.
	 */
	public ResourceProxy(Context context, T resourceType) {
		// Each proxy owns its own client, so URL parameters or disabled compression set through
		// one proxy are not seen by another.
		client = new IFSCloudClient(context);
		// A zero-length array built by Array.newInstance has class X[] for the runtime class X of
		// the sample. For example, a Foo instance gives Foo[].class, which carries the element
		// type that erasure removes from T. The class comes from the instance, so passing a
		// subclass instance yields that subclass's array class. The sample object itself is not
		// stored.
		arrayClass = Array.newInstance(resourceType.getClass(), 0).getClass(); 
	}
	
	public T[] put(String targetResource, CloudRecord params)
			throws UnauthorizedException, OfflineException, CloudException {
		// The cast is unchecked: at runtime it only checks for CloudResource[], the erasure of
		// T[]. A mismatch with the caller's own element type surfaces at the call site, where the
		// result is assigned.
		return (T[]) client.put(targetResource, params, arrayClass);
	}
	
	public T[] put(IFSAccount account, String targetResource, CloudRecord params)
			throws UnauthorizedException, OfflineException, CloudException {
		return (T[]) client.put(account, targetResource, params, arrayClass);
	}
	
	public BinaryCloudResult binaryGet(String targetResource)
			throws UnauthorizedException, OfflineException, CloudException {
		return client.binaryGet(targetResource);
	}
	
	public BinaryCloudResult binaryGet(IFSAccount account, String targetResource)
			throws UnauthorizedException, OfflineException, CloudException {
		return client.binaryGet(account, targetResource);
	}
	
	public T[] get(String targetResource, CloudRecord params)
			throws UnauthorizedException, OfflineException, CloudException {
		return (T[])client.get(targetResource, params, arrayClass);
	}
	
	public T[] get(IFSAccount account, String targetResource, CloudRecord params)
			throws UnauthorizedException, OfflineException, CloudException {
		return (T[])client.get(account, targetResource, params, arrayClass);
	}
	
	public T[] get(String targetResource) 
			throws UnauthorizedException, OfflineException, CloudException {
		// Casting null to CloudRequestRecord makes the compiler pick the client's
		// CloudRequestRecord overload. With a bare null, the choice between it and the CloudRecord
		// overload would be left to overload resolution.
		return (T[])client.get(targetResource, (CloudRequestRecord)null, arrayClass);
	}
	
	public T[] get(IFSAccount account, String targetResource) 
			throws UnauthorizedException, OfflineException, CloudException {
		return (T[])client.get(account, targetResource, (CloudRequestRecord)null, arrayClass);
	}
	
	public T[] getNoAuthentication(String targetResource, CloudRecord params)
			throws UnauthorizedException, OfflineException, CloudException {
		return (T[])client.getNoAuthentication(targetResource, params, arrayClass);
	}
	
	public T[] getNoAuthentication(IFSAccount account, String targetResource, CloudRecord params)
			throws UnauthorizedException, OfflineException, CloudException {
		return (T[])client.getNoAuthentication(account, targetResource, params, arrayClass);
	}
	
	/**
	 * This overload differs from the account overload only by the type of its first parameter. A
	 * call with a literal null first argument therefore has to cast it to pick one of them.
	 */
	public T[] getNoAuthentication(String baseUrl, String targetResource, CloudRecord params)
			throws UnauthorizedException, OfflineException, CloudException {
		return (T[])client.getNoAuthentication(baseUrl, targetResource, params, arrayClass);
	}
	
	public T[] put(String targetResource, CloudRequestRecord resource)
			throws UnauthorizedException, OfflineException, CloudException {
		return (T[])client.put(targetResource, resource, arrayClass);
	}
	
	public T[] put(IFSAccount account, String targetResource, CloudRequestRecord resource)
			throws UnauthorizedException, OfflineException, CloudException {
		return (T[])client.put(account, targetResource, resource, arrayClass);
	}
	
	public T[] get(String targetResource, CloudRequestRecord resource)
			throws UnauthorizedException, OfflineException, CloudException {
		return (T[])client.get(targetResource, resource, arrayClass);
	}
	
	public T[] get(IFSAccount account, String targetResource, CloudRequestRecord resource)
			throws UnauthorizedException, OfflineException, CloudException {
		return (T[])client.get(account, targetResource, resource, arrayClass);
	}
	
	public T[] getNoAuthentication(String targetResource, CloudRequestRecord resource)
			throws UnauthorizedException, OfflineException, CloudException {
		return (T[])client.getNoAuthentication(targetResource, resource, arrayClass);
	}
	
	public T[] getNoAuthentication(IFSAccount account, String targetResource, CloudRequestRecord resource)
			throws UnauthorizedException, OfflineException, CloudException {
		return (T[])client.getNoAuthentication(account, targetResource, resource, arrayClass);
	}
	
	public T[] getNoAuthentication(String baseUrl, String targetResource, CloudRequestRecord resource)
			throws UnauthorizedException, OfflineException, CloudException {
		return (T[])client.getNoAuthentication(baseUrl, targetResource, resource, arrayClass);
	}
	
	/**
	 * Unlike the other forwards, this one is final and takes a base URL and token directly rather
	 * than an account.
	 */
	public final void checkCredentials(String baseUrl, String token) throws OfflineException, UnauthorizedException, CloudException {
		client.checkCredentials(baseUrl, token);
	}
	
	/**
	 * URL parameters live on the client rather than being passed per call, so they stay set until
	 * cleared here.
	 */
	public void clearURLParameters() {
		client.clearURLParameters();
	}
	
	public void setURLParameter(String field, String value) {
		client.setURLParameter(field, value);
	}
	
	public void disableCompression() {
		client.disableCompression();
	}

	/**
	 * Asks the proxy's own client; the proxy adds no caching or logic of its own.
	 */
	public boolean isOnline() {
		return client.isOnline();
	}
}
