/*
 * Serialises an object to JSON text by reflecting over the no-argument get/is methods that each
 * object's own class declares. The two class sets given at construction decide each return type's
 * fate: complex types recurse through appendObject (arrays, Sets, Lists and Maps included), simple
 * types are written as values through appendProperty, and other return types are skipped. A level
 * of -1 means compressed output; otherwise every object starts on a new line indented by tabs. An
 * exception from an accessor is printed, and that property is left out.
 */
package app.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Reflective JSON object writer.
 * 
 */
public class ReflectiveSerializer {

  /**
   * The object to serialise
   */
  private Object root;

  /**
   * Matched by exact class with HashSet.contains. Declared return types are checked against it,
   * but collection and map entries are checked by their runtime class, such as ArrayList rather
   * than List.
   */
  private HashSet complexTypes;

  /**
   * Classes whose values are written as JSON scalars rather than recursed into.
   */
  private HashSet simpleTypes;

  /**
   * If true, then null values are included and serialised as the literal
   * 'null'. Defaults to true.
   */
  private boolean nullsIncluded;

  /**
   * Constructor
   * 
   * @param root
   *          the object to serialise.
   */
  public ReflectiveSerializer(Object root, Class[] complexTypes, Class[] simpleTypes) {
    this.root = root;
    this.complexTypes = new HashSet();
    this.simpleTypes = new HashSet();
    if (complexTypes != null) {
      for (int i = 0; i < complexTypes.length; i++) {
        this.complexTypes.add(complexTypes[i]);
      }
    }

    if (simpleTypes != null) {
      for (int i = 0; i < simpleTypes.length; i++) {
        this.simpleTypes.add(simpleTypes[i]);
      }
    }
    nullsIncluded = true;
  }

  public void setNullsIncluded(boolean nullsIncluded) {
    this.nullsIncluded = nullsIncluded;
  }

  /**
   * Convert to a JSON string
   * 
   * @param compressed
   *          whether to strip extrafluous whitespace
   * @return the JSON text
   */
  public String toJson(boolean compressed) {
    // Passing -1 gives no whitespace at any depth; 0 starts pretty output at the root with a
    // newline.
    return appendObject(root, compressed ? -1 : 0);
  }

  private String appendObject(Object root, int level) {
    String indent = indent(level);

    int nextLevel;
    // -1 propagates unchanged, so nested objects stay compressed too.
    if (level == -1)
      nextLevel = -1;
    else
      nextLevel = level + 1;

    StringBuffer sb = new StringBuffer();
    if (root != null) {
      sb.append(indent).append("{");

      // getDeclaredMethods ignores inherited accessors and returns methods in no particular order,
      // so the property order in the output is not fixed.
      Method[] methods = root.getClass().getDeclaredMethods();

      boolean addComma = false;
      for (int j = 0; j < methods.length; j++) {
        StringBuffer plaintextProperty = new StringBuffer();
        // Use the bean accessor convention: no-argument get/is methods
        if ((methods[j].getName().startsWith("get") || methods[j].getName().startsWith("is")) && 
            (methods[j].getParameterTypes().length == 0)) {
          Class c = methods[j].getReturnType();

          if (complexTypes.contains(c)) {
            try {
              Object m = null;
              Object[] arrayObjects = null;
              if (c.isArray()) {
                arrayObjects = (Object[]) methods[j].invoke(root, null);
              } else {
                m = methods[j].invoke(root, null);
              }

              // A complex property whose value is null is left out entirely, regardless of
              // nullsIncluded.
              if (m != null || arrayObjects != null) {
                if (addComma)
                  plaintextProperty.append(", ");

                plaintextProperty.append(propertyName(methods[j])).append(": ");

                // Sets and Lists become JSON arrays. An element whose runtime class is in neither
                // set is skipped silently, and firstElement keeps the commas between the elements
                // that are written.
                if (c.isArray() || m instanceof Set || m instanceof List) {
                  plaintextProperty.append("[");

                  if (!c.isArray() || arrayObjects == null) {
                    Collection collection = (Collection) m;
                    Iterator it = collection.iterator();
                    Object o = null;
                    boolean firstElement = true;
                    while (it.hasNext()) {
                      o = it.next();

                      // A null element is written as null only when nullsIncluded is true;
                      // otherwise it is skipped.
                      if (o == null ? nullsIncluded : simpleTypes.contains(o.getClass())) {
                        if (!firstElement) {
                          plaintextProperty.append(", ");
                        }
                        plaintextProperty.append(simpleValue(o));
                        firstElement = false;
                      } else if (o != null && complexTypes.contains(o.getClass())) {
                        if (!firstElement) {
                          plaintextProperty.append(", ");
                        }
                        plaintextProperty.append(appendObject(o, nextLevel));
                        firstElement = false;
                      }
                    }
                  } else {
                    for (int i = 0; i < arrayObjects.length; i++) {
                      if (i != 0) {
                        plaintextProperty.append(", ");
                      }
                      plaintextProperty.append(appendObject(arrayObjects[i], nextLevel));
                    }
                  }

                  plaintextProperty.append("]");
                } else if (m instanceof Map) {
                  Map map = (Map) m;

                  plaintextProperty.append(indent);
                  plaintextProperty.append("{");
                  Iterator keyIt = map.keySet().iterator();
                  Object key = null;
                  Object value = null;
                  while (keyIt.hasNext()) {

                    key = keyIt.next();
                    value = map.get(key);
                    if (value != null && complexTypes.contains(value.getClass())) {
                      plaintextProperty.append("\"").append(key).append("\":");
                      plaintextProperty.append(appendObject(value, nextLevel));
                      if (keyIt.hasNext()) {
                        plaintextProperty.append(", ");
                      }
                    } else if (value == null ? nullsIncluded : simpleTypes.contains(value.getClass())) {
                      plaintextProperty.append("\"").append(key).append("\":").append(simpleValue(value));
                      if (keyIt.hasNext()) {
                        plaintextProperty.append(", ");
                      }
                    }
                  }
                  plaintextProperty.append(indent);
                  plaintextProperty.append("}");

                } else {
                  // Any other complex value is written as a nested object at the next level.
                  plaintextProperty.append(appendObject(m, nextLevel));
                }

                sb.append(plaintextProperty.toString());
                // Set only once a property is actually written, so a skipped first property adds
                // no leading comma.
                addComma = true;
              }
            } catch (InvocationTargetException e) {
              e.getTargetException().printStackTrace();
            } catch (Exception e) {
              e.printStackTrace();
            }
          }

          else if (simpleTypes.contains(c)) {
            try {
              // appendProperty returns "" for a null value when nulls are excluded; the length
              // check then writes neither the value nor a comma.
              plaintextProperty.append(appendProperty(methods[j], root, nextLevel));

              if (plaintextProperty.length() != 0) {
                if (addComma)
                  sb.append(",");

                sb.append(plaintextProperty.toString());
                addComma = true;
              }
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }
      }

      sb.append(indent);
      sb.append("}");
    }

    return sb.toString();
  }

  /**
   * The declared return type decides the quoting: a primitive int 3 from getCount gives "count":3,
   * while an Integer getter gives "count":"3".
   */
  private String appendProperty(Method method, Object root, int level) throws Exception {
    String namedParam = propertyName(method);
    String value = null;
    Object parameterValue = method.invoke(root, null);

    if (parameterValue == null) {
      // Serialise nulls?
      if (nullsIncluded) {
        value = "null";
      }
    } else {
      if (method.getReturnType().isPrimitive())
        value = parameterValue.toString();
      else
        value = quote(parameterValue.toString());
    }

    if (value == null) {
      return "";
    }

    return indent(level) + namedParam + ":" + value;
  }

  /**
   * Used for collection and map entries, and checks the runtime type: null, Number and Boolean are
   * written bare, and anything else is quoted.
   */
  private String simpleValue(Object value) {
    if (value == null || value instanceof Number || value instanceof Boolean)
      return String.valueOf(value);
    return quote(value.toString());
  }

  private String quote(String text) {
    StringBuffer sb = new StringBuffer("\"");
    for (int i = 0; i < text.length(); i++) {
      char ch = text.charAt(i);
      switch (ch) {
      case '"': sb.append("\\\""); break;
      case '\\': sb.append("\\\\"); break;
      case '\n': sb.append("\\n"); break;
      case '\r': sb.append("\\r"); break;
      case '\t': sb.append("\\t"); break;
      default:
        if (ch < 0x20)
          sb.append(String.format("\\u%04x", Integer.valueOf(ch)));
        else
          sb.append(ch);
      }
    }
    return sb.append('"').toString();
  }

  private String propertyName(Method method) {
    // getFirstName yields "firstName" and isActive yields "active". A method named just "get" or
    // "is" makes substring throw, and both callers catch this and skip the property.
    int prefixLength = method.getName().startsWith("is") ? 2 : 3;
    return "\"" + method.getName().substring(prefixLength, prefixLength + 1).toLowerCase(Locale.ENGLISH) + 
        method.getName().substring(prefixLength + 1) + "\"";
  }

  /**
   * Level 2 yields a newline followed by two tabs, and -1 yields the empty string.
   */
  private String indent(int level) {
    if (level == -1)
      return "";

    String indent = "\n";
    for (int i = 0; i < level; i++) {
      indent = indent + "\t";
    }
    return indent;
  }
}
