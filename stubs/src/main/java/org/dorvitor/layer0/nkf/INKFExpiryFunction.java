// Stand-in for the kernel host: decides when a response has expired.
package org.dorvitor.layer0.nkf;

public interface INKFExpiryFunction
{
	boolean isExpired(long aNow);
}
