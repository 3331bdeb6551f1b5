/*
 * Decides whether a request may proceed. When the settings require authentication, it takes the
 * bearer token from the exchange and resolves the user's groups through the supplied resolver. The
 * request passes only if one of those groups is in the allowed list; otherwise a 401 or 403
 * ApiException is thrown. Resolved groups are cached per token for one hour in a
 * least-recently-used map of at most 100 entries, which all threads share under a lock on the map.
 */
package egr.asotils.http.handler;

import egr.asotils.http.ExchangeHelper;
import egr.asotils.http.exception.ApiException;
import egr.asotils.http.exception.BaseException;
import egr.eai.server.IHttpExchange;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.logging.Logger;

public class AuthorizationHandler {
    /**
     * Equals 3,600,000 ms; an older entry is dropped on its next lookup and resolved again.
     */
    private static final long CACHE_TTL = 60 * 60 * 1000; // 1h
    private static final int CACHE_SIZE = 100;

    public static final class Settings {
        /**
         * A shared instance, so two Settings built by required with the same groups supplier
         * compare equal.
         */
        private static final BooleanSupplier ALWAYS = () -> true;
        
        private final BooleanSupplier authenticationRequired;
        private final Supplier<List<String>> allowedGroups;

        public static Settings required(Supplier<List<String>> allowedGroups) {
            return new Settings(ALWAYS, allowedGroups);
        }

        public Settings(BooleanSupplier authenticationRequired, Supplier<List<String>> allowedGroups)       {
            this.authenticationRequired = authenticationRequired;
            this.allowedGroups = allowedGroups;
        }
    
        public boolean isAuthenticationRequired() { return authenticationRequired.getAsBoolean(); }
        public List<String> getAllowedGroups() { 
            List<String> groups = allowedGroups.get();

            // Read on every check, so the supplier can change the allowed groups at run time; null
            // becomes an empty list, which denies everyone.
            return groups == null ? List.<String>of() : groups;
        }

        @Override
		public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Settings)) return false;

            Settings settings = (Settings)other;

            // Equality is by identity of both suppliers, which matches the identity-based
            // hashCode.
            return authenticationRequired == settings.authenticationRequired && allowedGroups == settings.allowedGroups;
		}

        @Override
        public int hashCode() {
            return 31 * System.identityHashCode(authenticationRequired) + System.identityHashCode(allowedGroups);
        }
    }

    @FunctionalInterface
    public interface UserGroupResolver {
        public Collection<String> getUserGroups(String token) throws Exception;
    }

    private static class CacheEntry {
        public final Collection<String> groups;
        public final long timestamp;
        
        public CacheEntry(Collection<String> groups) {
            this.groups = groups;
            this.timestamp = System.currentTimeMillis();
        }
        
        public boolean isExpired() {
            return System.currentTimeMillis() - timestamp > CACHE_TTL;
        }
    }
    
    private final Settings settings;
    private final UserGroupResolver groupResolver;

    /**
     * Access order plus removeEldestEntry makes this an LRU cache: inserting the 101st token
     * evicts the entry least recently read or written.
     */
    private final Map<String, CacheEntry> groupCache = new LinkedHashMap<String, CacheEntry>(CACHE_SIZE, 0.75f, true) {
        @Override
        public boolean removeEldestEntry(Map.Entry<String, CacheEntry> eldest) {
            return size() > CACHE_SIZE;
        }
    };
    
    public AuthorizationHandler(Settings settings, UserGroupResolver groupResolver)       {
        this.settings = settings;
        this.groupResolver = groupResolver;
    }

    public void ensureAuthorization(IHttpExchange exchange) throws BaseException {
        // When authentication is not required, nothing is checked, not even the presence of a
        // token.
        if (!settings.isAuthenticationRequired())
        return;

        
        Optional<String> token = ExchangeHelper.getBearerToken(exchange);

        if (!token.isPresent()) {
            throw new ApiException("unauthorized", "request", 401, "Missing authentication token");
        }

        if (!isInAllowedGroup(token.get())) {
            throw new ApiException("forbidden", "request", 403,"The user is not in an allowed group");
        }
    }

    public boolean isInAllowedGroup(String token) {
        List<String> allowedGroups = settings.getAllowedGroups();

        // An empty allow list denies every user without calling the resolver.
        if (allowedGroups.isEmpty())
            return false;

        // Example: with allowed [admins] and user groups [staff, admins], the loop returns true on
        // the second group.
        Collection<String> userGroups = getUserGroups(token);

        for (String group : userGroups) {
            if (allowedGroups.contains(group)) {
                return true;
            }
        }

        return false;
    }

    private Collection<String> getUserGroups(String token) {
        // Check cache
        Collection<String> cachedGroups = getCachedGroups(token);
        if (cachedGroups != null) {
            return cachedGroups;
        }
        
        // Fetch from provider
        Collection<String> groups;
        try {
            groups = groupResolver.getUserGroups(token);
        } catch (Exception ex) {
            Logger.getLogger(AuthorizationHandler.class.getName()).warning("Failed to get the groups of a user: " + ex.getMessage());

            // A failure is logged and denies access but is not cached, so the next request calls
            // the resolver again.
            return List.of();
        }
        
        // Cache and return
        groups = groups == null ? List.of() : List.copyOf(groups);
        // Two threads that miss the same token may both resolve it; the later put wins.
        synchronized (groupCache) {
            groupCache.put(token, new CacheEntry(groups));
        }
        
        return groups;
    }
    
    private Collection<String> getCachedGroups(String token) {
        // Even reads take the lock, because get on an access-ordered LinkedHashMap reorders its
        // entries.
        synchronized (groupCache) {
            CacheEntry entry = groupCache.get(token);
            if (entry == null) {
                return null;
            }
            
            // Check if expired
            if (entry.isExpired()) {
                groupCache.remove(token);
                return null;
            }
            
            return entry.groups;
        }
    }
}
