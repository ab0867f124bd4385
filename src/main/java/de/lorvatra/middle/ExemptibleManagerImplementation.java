package de.lorvatra.middle;

import de.lorvatra.dataobj.DataObject;
import de.lorvatra.io.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the objects holding resources (data objects and other MustObjects) that a piece of work
 * registers, and frees them all, the last registered first, when it is freed itself.
 */
public class ExemptibleManagerImplementation extends MustObject
{
	private final List<Runnable> exemptions = new ArrayList<Runnable>();

	public synchronized void register(DataObject dataObject)
	{
		exemptions.add(dataObject::free);
	}

	public synchronized void register(MustObject mustObject)
	{
		exemptions.add(mustObject::free);
	}

	/** Frees every registered object; a failing one is logged and the others are still freed. */
	@Override
	public synchronized void free()
	{
		for (int i = exemptions.size() - 1; i >= 0; i--)
		{
			try
			{
				exemptions.get(i).run();
			}
			catch (RuntimeException e)
			{
				Logger.getInstance().error(getClass(), e);
			}
		}
		exemptions.clear();
		super.free();
	}
}
