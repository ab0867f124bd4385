package de.lorvatra.middle;

/**
 * Base of objects that hold resources (data objects, statements). Subclasses override free,
 * release their own resources there and call super.free().
 */
public abstract class MustObject
{
	/** Releases the resources of this object; the base class itself holds none. */
	public void free()
	{
	}
}
