// Stand-in for the kernel host: a response as its requester reads it.
package org.dorvitor.layer0.nkf;

public interface INKFResponseReadOnly<T>
{
	T getRepresentation();

	String getMimeType();

	Object getHeaderValue(String aName);
}
