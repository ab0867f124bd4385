package de.lorvatra.dataobj;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds derived values to a data object, reading its current row. Helper data objects registered
 * here are freed by {@link #free()}.
 */
public class DataObjectAddOn
{
	protected DataObject dataObject;

	private final List<DataObject> registered = new ArrayList<DataObject>();

	public DataObjectAddOn(DataObject dataObject)
	{
		this.dataObject = dataObject;
	}

	public void register(DataObject helper)
	{
		synchronized (registered) {
			registered.add(helper);
		}
	}

	public void free()
	{
		List<DataObject> toFree;
		synchronized (registered) {
			toFree = new ArrayList<DataObject>(registered);
			registered.clear();
		}
		for (DataObject helper : toFree) {
			helper.free();
		}
	}
}
