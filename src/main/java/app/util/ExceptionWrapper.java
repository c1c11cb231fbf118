package app.util;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Runtime exception that wraps another throwable.
 *
 */
public class ExceptionWrapper extends RuntimeException {

	private final Throwable wrapped;
	private final String prefix = "ExceptionWrapper: ";
	
	/**
	 * wrapped must not be null: getMessage and printStackTrace call it directly. This exception
	 * has no message of its own.
	 */
	public ExceptionWrapper(final Throwable wrapped) {
		super();
		this.wrapped = wrapped;
	}
	
	public Throwable getWrapped() {
		return wrapped;
	}

	@Override
	public String getMessage() {
		return wrapped.getMessage();
	}

	@Override
	public String getLocalizedMessage() {
		return wrapped.getLocalizedMessage();
	}

    /**
     * Returns a prefix followed by the wrapped exception.
     */
    @Override
    public String toString() {
        return prefix + wrapped;
    }

    @Override
    public void printStackTrace() {
        printStackTrace(System.err);
    }

    /**
     * Prints out a prefix followed by the wrapped exception stacktrace.
     */
    @Override
    public void printStackTrace(PrintStream ps_) {
        // Holding the stream's lock keeps the prefix and the trace together for other writers that
        // lock on the same stream.
        synchronized (ps_) {
            ps_.print(prefix);
            wrapped.printStackTrace(ps_);
        }
    }

    /**
     * Prints out a prefix followed by the wrapped exception stacktrace.
     */
    @Override
    public void printStackTrace(PrintWriter pw_) {
        synchronized (pw_) {
            pw_.print(prefix);
            wrapped.printStackTrace(pw_);
        }
    }

	@Override
	public Throwable fillInStackTrace() {
		// Records no stack trace of its own; the wrapped exception's trace is what gets printed.
		return wrapped;
	}


}
