/*
 * Checked exception with a message, declared by signing block readers and writers.
 */
package transfer.signing;

public class SigningException extends Exception {
   public SigningException(String message) {
      super(message);
   }
}
