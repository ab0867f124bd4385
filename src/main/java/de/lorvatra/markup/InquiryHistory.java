package de.lorvatra.markup;

import de.lorvatra.util.Callback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * The inquiries of a session: a snapshot of the registered form elements is taken for each
 * dialog step that ran an inquiry (addSnapshot) and can be put back (recoverSnapshot), e.g.
 * when a link of an older page is followed. Rendered, it is a choice of the earlier inquiries;
 * choosing one puts its snapshot back and runs the callback that performs the inquiry.
 */
public class InquiryHistory extends FormElement
{
	private static final int MAX_SNAPSHOTS = 50;

	private final Callback inquiry;
	private final Vector<FormElement> elements = new Vector<FormElement>();
	/** dialog number -> values of the elements, oldest first */
	private final LinkedHashMap<Integer, String[]> snapshots = new LinkedHashMap<Integer, String[]>();
	/** dialog number -> what the user entered, as shown in the choice */
	private final Map<Integer, String> descriptions = new HashMap<Integer, String>();
	private int requestedDialogNbr = -1;

	/**
	 * @param sessionData the session the inquiries are made in
	 * @param inquiry performs the inquiry with the values of the elements
	 */
	public InquiryHistory(SessionData sessionData, Callback inquiry)
	{
		super("inquiryHistory");
		this.inquiry = inquiry;
	}

	/** The element's value belongs to the inquiry. */
	public void register(FormElement element)
	{
		elements.add(element);
	}

	/** Keeps the current values of the elements for the dialog step. */
	public synchronized void addSnapshot(int dialogNbr)
	{
		String[] values = new String[elements.size()];
		StringBuilder description = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			values[i] = elements.get(i).getSnapshotValue();
			String text = elements.get(i).getSnapshotDescription();
			if (text.length() > 0)
				description.append(description.length() > 0 ? ", " : "").append(text);
		}
		snapshots.remove(dialogNbr);
		snapshots.put(dialogNbr, values);
		descriptions.put(dialogNbr, description.toString());
		Iterator<Integer> oldest = snapshots.keySet().iterator();
		while (snapshots.size() > MAX_SNAPSHOTS) {
			descriptions.remove(oldest.next());
			oldest.remove();
		}
	}

	/** Puts back the values kept for the dialog step; false if none are kept. */
	public synchronized boolean recoverSnapshot(int dialogNbr)
	{
		String[] values = snapshots.get(dialogNbr);
		if (values == null)
			return false;
		for (int i = 0; i < values.length && i < elements.size(); i++)
			elements.get(i).setSnapshotValue(values[i]);
		return true;
	}

	public synchronized void clear()
	{
		snapshots.clear();
		descriptions.clear();
	}

	@Override
	public void fetchYourValueFromRequest(GeneralizedRequest request)
	{
		requestedDialogNbr = -1;
		String value = request.getParameter(name);
		if (value != null && value.length() > 0) {
			try {
				requestedDialogNbr = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				// no inquiry chosen
			}
		}
	}

	/** If an earlier inquiry was chosen, puts it back and performs it; false otherwise. */
	public boolean process()
	{
		int dialogNbr = requestedDialogNbr;
		requestedDialogNbr = -1;
		if (dialogNbr < 0 || !recoverSnapshot(dialogNbr))
			return false;
		inquiry.callback();
		return true;
	}

	/** A choice of the earlier inquiries, latest first, each once; "" while there are none. */
	@Override
	public synchronized String getHtml()
	{
		List<Integer> dialogNbrs = new ArrayList<Integer>(snapshots.keySet());
		Set<String> shown = new HashSet<String>();
		StringBuilder options = new StringBuilder();
		for (int i = dialogNbrs.size() - 1; i >= 0; i--) {
			String description = descriptions.get(dialogNbrs.get(i));
			if (description.length() > 0 && shown.add(description))
				options.append("<option value=\"").append(dialogNbrs.get(i)).append("\">").append(escapeHtml(description))
						.append("</option>");
		}
		if (options.length() == 0)
			return "";
		return "<select name=\"" + escapeHtml(name) + "\" onchange=\"this.form.submit()\"" + getTitleAttribute()
				+ "><option value=\"\" selected></option>" + options + "</select>";
	}
}
