package de.lorvatra.middle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Result list of a search whose hits are ranked by weight. A subclass runs its queries and adds a
 * hit for each row found (a row found again adds its weight to the hit before), then sorts the
 * list by weight; the list is walked through with a row pointer. A new hit takes its presentation
 * from the RowInfoProvider while the searched data object stands on the hit's row.
 *
 * @param <H> the hits, subclasses of Hit that carry what the subclass wants to show
 */
public class WeightedQuery<H extends WeightedQuery.Hit> extends MustObject
{
	/** The items presenting one row of the result, e.g. the HTML of a list line. */
	public static class RowPresentation
	{
		private final Object[] items;

		public RowPresentation(Object[] items)
		{
			this.items = items;
		}

		public Object[] getItems()
		{
			return items;
		}
	}

	/** Presents the row the searched data object stands on. */
	public interface RowInfoProvider
	{
		RowPresentation getRowPresentation();
	}

	/** One row found: its identifying number, its weight and whether the user has selected it. */
	public static class Hit
	{
		public final int id;
		public int weight;
		public boolean selected;
		public RowPresentation rowPresentation;

		public Hit(int id, int weight)
		{
			this.id = id;
			this.weight = weight;
		}
	}

	protected final RowInfoProvider rowInfoProvider;
	protected final AliveConfirmer aliveConfirmer;

	private final List<H> hits = new ArrayList<H>();
	private final Map<Integer, H> hitsById = new HashMap<Integer, H>();
	private int rowPointer = -1;

	public WeightedQuery(RowInfoProvider rowInfoProvider, AliveConfirmer aliveConfirmer)
	{
		this.rowInfoProvider = rowInfoProvider;
		this.aliveConfirmer = aliveConfirmer;
	}

	/** @return false once the search is to be cancelled */
	protected boolean isToRun()
	{
		return aliveConfirmer == null || aliveConfirmer.isToRun();
	}

	/**
	 * Adds the hit, or, if a hit with its id is there already, adds its weight to that one.
	 *
	 * @return the hit kept in the list
	 */
	protected synchronized H addHit(H hit)
	{
		H known = hitsById.get(hit.id);
		if (known != null)
		{
			known.weight += hit.weight;
			return known;
		}
		if (rowInfoProvider != null)
		{
			hit.rowPresentation = rowInfoProvider.getRowPresentation();
		}
		hits.add(hit);
		hitsById.put(hit.id, hit);
		return hit;
	}

	public synchronized void clear()
	{
		hits.clear();
		hitsById.clear();
		rowPointer = -1;
	}

	public synchronized int size()
	{
		return hits.size();
	}

	public synchronized H getHitAt(int index)
	{
		return hits.get(index);
	}

	/** @return the hit at the row pointer */
	public synchronized H getCurrentHit()
	{
		return hits.get(rowPointer);
	}

	/** Sets the row pointer before the first hit. */
	public synchronized void resetRowPointer()
	{
		rowPointer = -1;
	}

	public synchronized void increaseRowPointer()
	{
		rowPointer++;
	}

	public synchronized int getRowPointer()
	{
		return rowPointer;
	}

	@Override
	public void free()
	{
		clear();
		super.free();
	}
}
