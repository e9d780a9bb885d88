// Stand-in for the kernel host: the state of a request in flight.
package org.dorvitor.scheduler;

public interface IRequestState
{
	IRequestState getParent();
}
