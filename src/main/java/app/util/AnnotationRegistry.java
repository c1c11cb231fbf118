/*
 * Stores annotation entries in the inherited MultiValueMap keyed by annotation name and reads them
 * back only as LabelledData. Every other method goes through getAnnotation, so a key whose value
 * is another type acts as absent for flags, indexes, listing and descriptions.
 */
package app.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public 
class AnnotationRegistry
extends MultiValueMap
{
    /**
     * Reads the value before removing the key so the caller receives what was stored. The key is
     * removed even when that value is not LabelledData, and null is then returned.
     */
    public LabelledData removeAnnotation(final String type) {
        LabelledData annvalue = getAnnotation(type);
        remove(type);
        return annvalue;
    }
    
    
        
    public boolean isAnnotationFlagSet(String annotationName)
    {
        boolean isEnabled = false;
        LabelledData ldata = getAnnotation(annotationName);
        if(ldata != null){
            isEnabled = ldata.isTrue();
        }
        return isEnabled;
    }

      
    
    /**
     * Gives -1 when the name has no LabelledData entry.
     */
    public int getAnnotationIndex(String annotationName)
    {
        int index = -1;
        LabelledData ldata = getAnnotation(annotationName);
        if(ldata != null){
            index = ldata.getDataItemAsInt();
        }
        return index;
    }
  
  
    
    public List getAllAnnotations()
    {
        List v = new ArrayList();
        for(String e: (Set<String>) keySet()){
            LabelledData data = getAnnotation(e);
            if(data != null){
                v.add(data);
            }
        }
        return v;

    }
        
    public LabelledData getAnnotation(String annotationName)
    {
        LabelledData annotationData = null;

        if(containsKey(annotationName)){
            Object valueObject = get(annotationName);
            if(valueObject instanceof LabelledData){
                annotationData = ((LabelledData)valueObject);
            }
        }

        return annotationData;
    }


    /**
     * Example: id A with two entries gives A, then each entry's short string on its own
     * tab-indented line.
     */
    public String describeAnnotations(String id)
    {
        StringBuffer msg = new StringBuffer(id);
        for(String key: (Set<String>) keySet()){
            LabelledData data = getAnnotation(key);
            if(data != null){
                msg.append("\n\t").append(data.toShortString());
            }
        }
        return msg.toString();
    }

}
