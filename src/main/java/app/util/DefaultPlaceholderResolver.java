/*
 * Replaces ${name} placeholders with values from a merged property map, reading one character at a
 * time through a small state machine. The state (dollarSeen, inPlaceholder, the name and the
 * output so far) persists across resolve calls, so a placeholder may span calls. Output is handed
 * back only when a call ends outside a placeholder. Unknown names are written back as ${name}.
 * Properties come from addProperties, and later sources overwrite earlier values for the same key.
 */
package app.util;

import java.util.HashMap;
import java.util.Map;

public class DefaultPlaceholderResolver implements PlaceholderResolver {
	private final char DOLLAR='$';
	private final char OPEN_BRACE='{';
	private final char CLOSE_BRACE='}';
	/**
	 * True after a '$' that has not yet been followed by another character.
	 */
	private boolean dollarSeen=false;
	private boolean inPlaceholder=false;
	private StringBuffer placeholderName=new StringBuffer();
	private StringBuffer output=new StringBuffer();
	private Map<String, String> properties=new HashMap<String, String>();
	
	/**
	 * Resolves the placeholders in the given text. Returns <code>null</code> while a
	 * placeholder is still open, keeping the state for the next call; otherwise returns
	 * the buffered output and clears it. A <code>null</code> argument returns the
	 * buffered output.
	 */
	@Override
	public String resolve(String propertiesTabs) {
		if (propertiesTabs == null) {
			return output.toString();
		}
		for (int i=0;i < propertiesTabs.length();i++)
		{
			switch(propertiesTabs.charAt(i))
			{
				// A second '$' outputs one '$' and stays pending. With "$$x", the input is written
				// back unchanged as "$$x".
				case DOLLAR:
					if (inPlaceholder)	placeholderName.append(DOLLAR);
					else if (dollarSeen) output.append(DOLLAR);
					else dollarSeen=true;
					break;
					
				// A '{' inside a placeholder becomes part of the name; without a pending '$' it is
				// copied as is.
				case OPEN_BRACE:
					if (inPlaceholder){	placeholderName.append(OPEN_BRACE);}
					else if (dollarSeen) {
						inPlaceholder=true;	
					}
					else output.append(OPEN_BRACE);
					
					break;
					
				case CLOSE_BRACE:
					if (inPlaceholder){
						// Looks up the exact text gathered since "${". With name=Bob, "Hi
						// ${name}!" yields "Hi Bob!".
						String placeholderValue=properties.get(placeholderName.toString());
						if (placeholderValue != null) output.append(placeholderValue);
						else
							output.append(DOLLAR).append(OPEN_BRACE).append(placeholderName).append(CLOSE_BRACE);

						placeholderName=new StringBuffer(); 
						dollarSeen=false; 
						inPlaceholder=false;
					}
					else if (dollarSeen) {
						dollarSeen=false;		
						output.append(DOLLAR).append(CLOSE_BRACE);
					}
					else output.append(CLOSE_BRACE);
				
				break;
					
				default:
					if (inPlaceholder) placeholderName.append(propertiesTabs.charAt(i));
					else if (dollarSeen) {
						dollarSeen = false;
						output.append(DOLLAR).append(propertiesTabs.charAt(i));
					}
					else output.append(propertiesTabs.charAt(i));

					break;
			}
		}
		// "a${na" returns null; a following "me}b" returns "aBobb". A trailing lone '$' is held
		// back, so resolve("a$") returns "a" and the '$' is emitted with the next call.
		if (inPlaceholder) return null;
		else {
			String returnedValue=new String(output);
			output=new StringBuffer();
			return returnedValue;
		}
	}

	public void addProperties(PropertySource ps) {
		mergeProperties(ps.getProperties());
	}	
	
	private void mergeProperties(Map<String, String> properties) {
		this.properties.putAll(properties);
	}
}
