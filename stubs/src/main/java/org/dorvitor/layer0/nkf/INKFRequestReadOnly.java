// Stand-in for the kernel host: a request as its endpoint reads it.
package org.dorvitor.layer0.nkf;

public interface INKFRequestReadOnly
{
	int VERB_SOURCE = 1;
	int VERB_SINK = 2;
	int VERB_EXISTS = 4;
	int VERB_TRANSREPRESENT = 32;
	int VERB_RESOLVE = 64;

	String getIdentifier();

	int getVerb();

	Class getRepresentationClass();

	int getArgumentCount();

	String getArgumentName(int aIndex);

	String getArgumentValue(int aIndex);

	String getArgumentValue(String aName);

	boolean argumentExists(String aName);
}
