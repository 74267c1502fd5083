/*
 * A checked exception that carries only a detail message string.
 */
package app.security;

public class LoadException extends Exception {
    public LoadException(String message) {
        super(message);
    }
}
