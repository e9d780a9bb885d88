// Stand-in for the kernel host: a byte representation that can also be read.
package org.dorvitor.layer0.representation;

import java.io.IOException;
import java.io.InputStream;

public interface IReadableBinaryStreamRepresentation extends IBinaryStreamRepresentation
{
	InputStream getInputStream() throws IOException;
}
