/*
 * Returns the first ViewoneDateFormat provider found by ServiceLoader, or a new
 * HttpSimpleViewoneDateFormat.
 */
package app.util;

import java.util.Iterator;
import java.util.ServiceLoader;

public 
class DateFormatLoader
{
	public static final ViewoneDateFormat loadDateFormat()
	{
		HttpSimpleViewoneDateFormat dateFormat = null;

		try{
			ServiceLoader<ViewoneDateFormat> loader = ServiceLoader.load(ViewoneDateFormat.class, ViewoneDateFormat.class.getClassLoader());
			Iterator<ViewoneDateFormat> iterator = loader.iterator();
			if(!iterator.hasNext()){
				// Throwing here sends the no-provider case into the same catch as a load failure,
				// which prints the trace before the fallback.
				throw new ClassNotFoundException(ViewoneDateFormat.class.getName() + " service cannot be found");
			}
			return iterator.next();

		}catch(Throwable th){
			th.printStackTrace();
		}

		if(dateFormat == null){
			dateFormat = new HttpSimpleViewoneDateFormat();
		}

		return dateFormat;
	}

}
