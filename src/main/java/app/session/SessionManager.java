/*
 * Keeps one eagerly created, process-wide instance whose loggedIn flag other code reads and
 * writes; current() returns it.
 */
package app.session;

/**
 * The signed-in session of this process: UserCache.setToken marks it logged in while a token is
 * held, from a sign-in or from the cookie at start, and out on logout.
 */
public class SessionManager {
    public static final SessionManager instance = new SessionManager();

    public boolean loggedIn;

    public static SessionManager current() {
        return instance;
    }
}
