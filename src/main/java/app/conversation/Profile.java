/*
 * Declares a participant profile with options fetched by name, a name list and item list, a
 * history message, and a report. It also holds auto-save, ready and done flags, with reset and
 * emptiness checks.
 */
package app.conversation;

import java.util.List;

import app.util.ViewoneMessage;

public interface Profile {
	public void setAutoSave(boolean value);

	public List getItemList();

	public void reset();

	public Editor getOption(String option);

	public void setOption(Editor editor);

	public void setNames(String[] names);

	public ViewoneMessage getHistory();

	public boolean isEmpty();

	public String getOwner();

	public void setReport(Report report);

    public Report getReport();

    public boolean isDone();

    public String[] getNameList();

    public int getCount();

    public void setReady(boolean value);

    public boolean isReady();
}
