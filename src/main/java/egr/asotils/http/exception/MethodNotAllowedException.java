package egr.asotils.http.exception;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Exception passed to a handler to indicate that a resource
 * does not allow the request method (GET, POST, HEAD, ...).
 */
public class MethodNotAllowedException extends BaseException {

    private final Set<String> allowedMethods;

    
    /**
     * Used when no methods are known; the allowed set is then empty.
     */
    public MethodNotAllowedException() {
		this(Collections.<String>emptySet());
	}

	public MethodNotAllowedException(Collection<String> allowedMethods) {
        // The copy keeps the caller's order and drops duplicates, and being unmodifiable it can be
        // returned directly. A null collection throws NullPointerException.
        this.allowedMethods = Collections.unmodifiableSet(new LinkedHashSet<>(allowedMethods));
    }

	/**
	 * @return The HTTP methods allowed for this resource (GET, POST, HEAD, ...).
	 */
    public Set<String> getAllowedMethods() {
        return allowedMethods;
    }

    /**
     * (non-Javadoc)
     * @see egr.asotils.http.exception.BaseException#getStatusCode()
     */
    @Override
    public int getStatusCode() {
        return 405;
    }
}
