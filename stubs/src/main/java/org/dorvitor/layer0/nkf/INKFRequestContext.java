// Stand-in for the kernel host: what an endpoint uses to read its request, issue requests and respond.
package org.dorvitor.layer0.nkf;

public interface INKFRequestContext
{
	INKFRequestReadOnly getThisRequest();

	INKFKernelContext getKernelContext();

	INKFRequest createRequest(String aIdentifier) throws NKFException;

	Object issueRequest(INKFRequest aRequest) throws NKFException;

	INKFResponseReadOnly issueRequestForResponse(INKFRequest aRequest) throws NKFException;

	Object source(String aIdentifier) throws NKFException;

	<T> T source(String aIdentifier, Class<T> aClass) throws NKFException;

	INKFResponseReadOnly sourceForResponse(String aIdentifier) throws NKFException;

	INKFResponseReadOnly sourceForResponse(String aIdentifier, Class aClass) throws NKFException;

	<T> T sourcePrimary(Class<T> aClass) throws NKFException;

	void sink(String aIdentifier, Object aRepresentation) throws NKFException;

	boolean exists(String aIdentifier) throws NKFException;

	<T> T transrept(Object aRepresentation, Class<T> aClass) throws NKFException;

	INKFResponseReadOnly transreptForResponse(Object aRepresentation, Class aClass) throws NKFException;

	INKFResponse createResponseFrom(Object aRepresentation);

	void setCWU(String aIdentifier);

	String getRuntimeSourceIdentifier();

	NKFException createFormattedException(String aId, String aMessageKey, String aLocation, Throwable aCause, Object... aArgs);
}
