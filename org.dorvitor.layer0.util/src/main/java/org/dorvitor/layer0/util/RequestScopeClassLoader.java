package org.dorvitor.layer0.util;

import java.util.List;

import org.dorvitor.urii.ISpace;

/** Loads classes from this class's own loader, then from the class loader of each space in a request scope. */
public class RequestScopeClassLoader extends ClassLoader
{
	private final List<ISpace> mScope;

	public RequestScopeClassLoader(List<ISpace> aScope)
	{
		super(RequestScopeClassLoader.class.getClassLoader());
		mScope = aScope;
	}

	@Override
	protected Class<?> findClass(String aName) throws ClassNotFoundException
	{
		// Reached only after the parent loader fails; spaces are tried in scope order, the first
		// match wins, and spaces without a loader are skipped.
		for (ISpace space : mScope)
		{
			ClassLoader cl = space.getClassLoader();
			if (cl != null)
			{
				try
				{
					return cl.loadClass(aName);
				}
				catch (ClassNotFoundException e)
				{
				}
			}
		}
		throw new ClassNotFoundException(aName);
	}
}
