/*
 * Adapts a java.util.Properties object into the trace parameter provider that
 * jiLogManager.initTrace reads. Trace option names are matched against the property keys without
 * regard to case.
 */
package valritor.logging;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;

public class jiLoggingPropertyInitialisation {

	public static final void initTrace(Properties p, jiLoggingLogger logger){
		jiLogManager.initTrace(new TracePropertiesWrapper(p), logger);
	}
	
	static class TracePropertiesWrapper implements jiTraceParameterProvider{

		private Properties p;

		TracePropertiesWrapper(Properties p){
			this.p = p;
		}
		
		@Override
		public String getParameterWithDefault(String name, String def) {

			// Both names are lowercased with the English locale, so the comparison does not change
			// with the default locale. A key that is not a String makes the cast throw.
			String lowName = name.toLowerCase(Locale.ENGLISH);
			for (Enumeration<Object> e = p.keys();e.hasMoreElements();) {
				String checkName = (String) e.nextElement();
				// Linear scan that returns the first key matching in any case. If several keys
				// differ only in case, which one wins depends on the order of enumeration.
				if(checkName.toLowerCase(Locale.ENGLISH).equals(lowName))
					return p.getProperty(checkName);
			}
			return def;
		}
		
	}
}
