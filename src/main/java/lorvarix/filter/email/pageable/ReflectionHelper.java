package lorvarix.filter.email.pageable;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls methods and reads and writes fields that were made accessible by reflection. A failure
 * is rethrown unchecked; an exception thrown by the method itself is rethrown as it is when it is
 * unchecked.
 */
public final class ReflectionHelper {

	private ReflectionHelper() {
	}

	public static Object invoke(Object target, Method method, Object[] args) {
		try {
			return method.invoke(target, args == null ? new Object[0] : args);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException)
				throw (RuntimeException) cause;
			if (cause instanceof Error)
				throw (Error) cause;
			throw new IllegalStateException(cause);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void invokeVoid(Object target, Method method, Object[] args) {
		invoke(target, method, args);
	}

	public static Object getFieldValue(Object target, Field field) {
		try {
			return field.get(target);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void setFieldValue(Object target, Field field, Object value) {
		try {
			field.set(target, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
