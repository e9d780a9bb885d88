// Stand-in for the kernel host: a response as its endpoint writes it.
package org.dorvitor.layer0.nkf;

public interface INKFResponse<T> extends INKFResponseReadOnly<T>
{
	int EXPIRY_ALWAYS = 0;
	int EXPIRY_CONSTANT = 1;
	int EXPIRY_NEVER = 2;
	int EXPIRY_FUNCTION = 7;

	void setExpiry(int aType);

	void setExpiry(int aType, long aTime);

	void setExpiry(int aType, INKFExpiryFunction aFunction);

	void setHeader(String aName, Object aValue);

	void setMimeType(String aMimeType);
}
