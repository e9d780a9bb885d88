// Stand-in for the kernel host: a request being built.
package org.dorvitor.layer0.nkf;

public interface INKFRequest extends INKFRequestReadOnly
{
	void setVerb(int aVerb);

	void setRepresentationClass(Class aClass);

	void setHeader(String aName, Object aValue);

	void setHeader(String aName, Object aValue, boolean aSticky);

	void addArgument(String aName, String aIdentifier) throws NKFException;

	void addArgumentAsAbsolute(String aName, String aIdentifier);

	void addArgumentByValue(String aName, Object aRepresentation);

	void addArgumentByRequest(String aName, INKFRequest aRequest);

	void addArgumentFromResponse(String aName, INKFResponseReadOnly aResponse);

	void addPrimaryArgument(Object aRepresentation);

	void addPrimaryArgumentFromResponse(INKFResponseReadOnly aResponse);
}
