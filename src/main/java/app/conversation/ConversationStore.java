/*
 * Declares the store behind a conversation, with key lookups, listings of items, children and
 * filters, and rules, reports and templates fetched by name. It also gives indexed contexts with
 * enable flags and a count, its id, path, info and ready or closed state.
 */
package app.conversation;

import java.io.OutputStream;
import java.util.List;

import app.util.MultiValueMap;

/**
 * this interface defines a conversation store component.
 */
public interface ConversationStore {
	public String lookup(String key);

	public String getId();

	public List listItems(String key);

	public String describe(String comp);

	public Condition openRule(String type);

	public Template fetchEntry(String name, int index);

	public String encode(String name);

	public List listChildren(String name);

	public List listFilters(String key);

	public Report openReport(String id);

	public String[] names();
	
    public Context getContext(int index);
    
    public boolean isEnabled(int index);
    
    public int count();
    
    public void writeTo(OutputStream out, String charsetName) throws IllegalArgumentException;

    public ConversationInfo getInfo();

    public String getPath();

    public boolean isReady();

    public boolean isClosed();
    
    public String[] labels();
    
    /**
     * Declared to throw Exception, so every caller must handle or rethrow any checked exception.
     */
    void process(MultiValueMap registry) throws Exception;
}
