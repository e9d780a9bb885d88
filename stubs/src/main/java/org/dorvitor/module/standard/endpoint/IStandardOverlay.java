// Stand-in for the kernel host: an endpoint that delegates to a space of its own.
package org.dorvitor.module.standard.endpoint;

import org.dorvitor.urii.IEndpoint;

public interface IStandardOverlay extends IEndpoint
{
}
