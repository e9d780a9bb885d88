// Stand-in for the kernel host: a representation that writes itself as bytes.
package org.dorvitor.layer0.representation;

import java.io.IOException;
import java.io.OutputStream;

public interface IBinaryStreamRepresentation
{
	void write(OutputStream aStream) throws IOException;
}
