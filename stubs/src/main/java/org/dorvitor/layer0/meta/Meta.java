// Stand-in for the kernel host: the metadata that the kernel keeps for modules, spaces, endpoints and representations.
package org.dorvitor.layer0.meta;

import java.net.URI;
import java.util.Iterator;

import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.layer0.representation.impl.HDSFactory;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.IMetaRepresentation;
import org.dorvitor.util.MultiMap;
import org.w3c.dom.Document;

public abstract class Meta implements IMetaRepresentation
{
	private final String mName;
	private final String mDescription;
	private final MultiMap mFields = new MultiMap();

	protected Meta(String aName, String aDescription)
	{
		mName = aName;
		mDescription = aDescription;
	}

	public String getName()
	{
		return mName;
	}

	public String getDescription()
	{
		return mDescription;
	}

	public MultiMap getAdditionalFields()
	{
		return mFields;
	}

	public Document toDocument()
	{
		HDSBuilder b = new HDSBuilder();
		b.pushNode("meta").addNode("name", mName).addNode("desc", mDescription);
		for (Iterator i = mFields.keyIterator(); i.hasNext();)
		{
			Object k = i.next();
			if (mFields.getValue(k) instanceof String)
			{
				b.addNode(k.toString(), mFields.getValue(k));
			}
		}
		return HDSFactory.toDOM(b.getRoot());
	}

	public static class Module extends Meta implements IModuleMeta
	{
		private final String mIdentifier;
		private final String mVersion;
		private final URI mSource;

		public Module(String aIdentifier, String aVersion, String aName, String aDescription, URI aSource)
		{
			super(aName, aDescription);
			mIdentifier = aIdentifier;
			mVersion = aVersion;
			mSource = aSource;
			getAdditionalFields().put("identifier", aIdentifier);
			getAdditionalFields().put("version", aVersion);
		}

		public String getIdentifier()
		{
			return mIdentifier;
		}

		public String getVersion()
		{
			return mVersion;
		}

		public URI getSource()
		{
			return mSource;
		}
	}

	public static class Space extends Meta implements ISpaceMeta
	{
		public Space(String aName, String aDescription)
		{
			super(aName, aDescription);
		}
	}

	public static class Endpoint extends Meta implements IPhysicalEndpointMeta
	{
		private final Class<IEndpoint> mImplementation;

		public Endpoint(Class aImplementation, String aGrammar)
		{
			super(aImplementation.getSimpleName(), aGrammar == null ? "transreptor" : aGrammar);
			mImplementation = aImplementation;
			getAdditionalFields().put("class", aImplementation.getName());
			if (aGrammar != null)
			{
				getAdditionalFields().put("grammar", aGrammar);
			}
		}

		public Class<IEndpoint> getImplementation()
		{
			return mImplementation;
		}

		public String getGrammar()
		{
			return (String)getAdditionalFields().getValue("grammar");
		}
	}

	public static class Representation extends Meta implements IRepresentationMeta
	{
		public Representation(Class aClass)
		{
			super(aClass.getSimpleName(), aClass.getName());
		}
	}
}
