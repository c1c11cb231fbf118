/*
 * Calls public methods of one target object by name through reflection. The constructor caches the
 * target's public methods; each callXArgs method finds a name with findMethodOrThrow, then hands
 * the Method and arguments to a matching invoke helper. Lookup compares names only, so with
 * overloads the first match in getMethods() order is used whatever its parameters. Most helpers
 * log failures through jiLogManager with logContext and return null, while invokeTwoArgs rethrows
 * them.
 */
package app.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import valritor.logging.jiLogManager;

public class ReflectiveInvoker {

	/**
	 * Public methods of the target's class, inherited ones included, captured once at
	 * construction.
	 */
	Method[] methods = null;
	
	/**
	 * Receiver for every invoke call.
	 */
	Object context = null;
	
	/**
	 * Passed to jiLogManager.handleException with each logged failure.
	 */
	String logContext = null;
	
	public ReflectiveInvoker( Object object, String why ) {
		context = object;
		logContext = why;
		// A null object throws NullPointerException here.
		methods = object.getClass().getMethods();
	}

	/**
	 * Returns the first method with the given name, or null; parameter types are not checked.
	 */
	public final Method findMethodOrNull( String name ) {

		for ( int i=0 ; i<methods.length ; i++ ) {
			if ( methods[i].getName().equals( name ) )
				return methods[i];
		}

		return null;
	}

	/**
	 * Same search as findMethodOrNull, but a missing name throws an Exception whose message
	 * includes the target's toString.
	 */
	private final Method findMethodOrThrow( String name, boolean b ) throws Exception {

		for ( int i=0 ; i<methods.length ; i++ ) {
			if ( methods[i].getName().equals( name ) )
				return methods[i];
		}

		throw new Exception("Method " + name + " not found! in object: " + context );
	}

	public final Object callNoArgs( String name ) throws Exception {
	
		Method m = findMethodOrThrow( name, true );
		return invokeNoArgs( m );
	}

	/**
	 * Failures from invoke, including exceptions thrown by the callee, go to the log handler with
	 * logContext, and then null is returned. A null result therefore cannot tell a failure from a
	 * void method or a null return value.
	 */
	public final Object invokeNoArgs( Method m ) {
	
		Object value = null;
	
		try {
	
			// A method that needs parameters rejects this empty array with
			// IllegalArgumentException, which is logged and yields null.
			Object[] p = new Object[0];
	
			value = m.invoke( context, p );
	
		} catch( Exception e ) {
			jiLogManager.handleException( logContext, e );
		}
	
		return value;
	}

	public final Object callOneArg( String name, Object parm ) throws Exception {
	
		Method m = findMethodOrThrow( name, true );
		return invokeOneArg( m, parm );
	}

	private final Object invokeOneArg( Method m, Object parm ) {
	
		Object value = null;
	
		try {
	
			Object[] p = new Object[1];
			p[0] = parm;
	
			value = m.invoke( context, p );
	
		} catch( Exception e ) {
			jiLogManager.handleException( logContext, e );
		}
	
		return value;
	}

	public final Object callTwoArgs( String name, Object parm, Object parm2 ) throws Exception {
	
		Method m = findMethodOrThrow( name, true );
		return invokeTwoArgs( m, parm, parm2 );
	}

	/**
	 * Unlike callTwoArgs, failures are logged and null returned instead of thrown.
	 */
	public final Object callTwoArgsQuiet( String name, Object parm, Object parm2 ) throws Exception {
	
		Method m = findMethodOrThrow( name, true );
		return invokeTwoArgsQuiet( m, parm, parm2 );
	}

	private final Object invokeTwoArgsQuiet( Method m, Object parm, Object parm2 ) {
	
		Object value = null;
	
		try {
	
			Object[] p = new Object[2];
			p[0] = parm;
			p[1] = parm2;
	
			value = m.invoke( context, p );
	
		} catch( Exception e ) {
			jiLogManager.handleException( logContext, e );
		}
	
		return value;
	}

	/**
	 * Lets failures reach the caller: reflective errors pass through unchanged and callee
	 * exceptions are unwrapped.
	 */
	private final Object invokeTwoArgs( Method m, Object parm, Object parm2 ) throws Exception {
	
		Object value = null;
	
		try {
	
			Object[] p = new Object[2];
			p[0] = parm;
			p[1] = parm2;
	
			value = m.invoke( context, p );
	
		} catch( InvocationTargetException ite ) {

			// Exceptions thrown by the callee
			Throwable cause = ite.getTargetException();
			if ( cause instanceof Exception )
				throw (Exception)cause;
			else if ( cause instanceof java.lang.Error )
				throw (java.lang.Error)cause;
			throw ite;

		} catch( Exception e ) {
			throw e;
		}
	
		return value;
	}

	public final Object callThreeArgs( String name, Object parm, Object parm2, Object parm3 ) throws Exception {
	
		Method m = findMethodOrThrow( name, true );
		return invokeThreeArgs( m, parm, parm2, parm3 );
	}

	private final Object invokeThreeArgs( Method m, Object parm, Object parm2, Object parm3 ) {
	
		Object value = null;
	
		try {
	
			Object[] p = new Object[3];
			p[0] = parm;
			p[1] = parm2;
			p[2] = parm3;
	
			value = m.invoke( context, p );
	
		} catch( Exception e ) {
			jiLogManager.handleException( logContext, e );
		}
	
		return value;
	}

	public final Object callFourArgs( String name, Object parm, Object parm2, Object parm3, Object parm4 ) throws Exception {
	
		Method m = findMethodOrThrow( name, true );
		return invokeFourArgs( m, parm, parm2, parm3, parm4 );
	}

	private final Object invokeFourArgs( Method m, Object parm, Object parm2, Object parm3, Object parm4 ) {
	
		Object value = null;
	
		try {
	
			Object[] p = new Object[4];
			p[0] = parm;
			p[1] = parm2;
			p[2] = parm3;
			p[3] = parm4;
	
			value = m.invoke( context, p );
	
		} catch( Exception e ) {
			jiLogManager.handleException( logContext, e );
		}
	
		return value;
	}

	public final Object callFiveArgs( String name, Object parm, Object parm2, Object parm3, Object parm4, Object parm5 ) throws Exception {
	
		Method m = findMethodOrThrow( name, true );
		return invokeFiveArgs( m, parm, parm2, parm3, parm4, parm5 );
	}

	private final Object invokeFiveArgs( Method m, Object parm, Object parm2, Object parm3, Object parm4, Object parm5 ) {
	
		Object value = null;
	
		try {
	
			Object[] p = new Object[5];
			p[0] = parm;
			p[1] = parm2;
			p[2] = parm3;
			p[3] = parm4;
			p[4] = parm5;
		
			value = m.invoke( context, p );
	
		} catch( Exception e ) {
			// Logs the wrapper and then, for callee failures, the underlying exception too, so one
			// failure produces two log entries.
			jiLogManager.handleException( logContext, e );
			if ( e instanceof InvocationTargetException )
				jiLogManager.handleException( logContext, ((InvocationTargetException)e).getTargetException() );
		}
	
		return value;
	}
}
