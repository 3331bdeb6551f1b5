package egr.asotils.http;

import java.io.IOException;
import java.net.SocketException;
import java.nio.channels.ClosedChannelException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Detects a remote client disconnecting while an HTTP exchange is still being
 * processed or written back.
 *
 * A type-only check is not reliable, so this helper combines a type check with
 * a message check and walks the cause chain so that both plain and wrapped
 * failures are recognised.
 */
public abstract class ClientAbort
{
    /**
     * Upper bound on cause-chain traversal.
     */
    private static final int MAX_CAUSE_DEPTH = 16;

    /**
     * Message fragments that identify a client-initiated disconnect, matched
     * case-insensitively.
     */
    private static final Pattern ABORT_MESSAGE = Pattern.compile(
        "(?i)broken pipe"
        + "|connection reset"
        + "|connection closed by peer"
        + "|connection was aborted"
        + "|connection was forcibly closed");

    /**
     * Returns the first diagnostic of the client-abort condition, or
     * {@code null} when the condition is not present. The condition is checked
     * at the top level and on each cause in the chain:
     *
     * <ul>
     * <li>a {@link ClosedChannelException} or {@link SocketException}
     * (including its subclasses);</li>
     * <li>an {@link IOException} whose message matches the client-abort
     * pattern.</li>
     * </ul>
     *
     * <p>Returning the reason instead of a boolean lets the caller log the exact
     * diagnostic.
     */
    public static String abortReason(Throwable failure)
    {
        // Identity comparison keeps a cyclic cause chain from looping, and it does not depend on
        // any equals override.
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Throwable current = failure;
        while (current != null && seen.add(current)) {
            // At most 16 throwables are examined. A deeper chain is reported as no abort, even if
            // a later cause would match.
            if (seen.size() > MAX_CAUSE_DEPTH) {
                return null;
            }
            // These types count as an abort whatever their message; subclasses of SocketException
            // are included.
            if (current instanceof ClosedChannelException
                    || current instanceof SocketException) {
                return current.toString();
            }
            // Only IOExceptions are message-matched. For example, a RuntimeException saying
            // "broken pipe" does not count itself, although its cause is still examined.
            if (current instanceof IOException) {
                String message = current.getMessage();
                if (message != null && ABORT_MESSAGE.matcher(message).find()) {
                    return current.toString();
                }
            }
            current = current.getCause();
        }
        return null;
    }

    /**
     * Returns {@code true} when the client-abort condition of
     * {@link #abortReason(Throwable)} is present.
     */
    public static boolean isClientAbort(Throwable failure)
    {
        return abortReason(failure) != null;
    }
}
