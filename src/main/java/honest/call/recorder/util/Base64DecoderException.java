package honest.call.recorder.util;

  /**
   * A checked exception, so any method that throws it must declare it, and callers must catch or
   * rethrow it.
   */
  public class Base64DecoderException
  extends Exception
{
  /**
   * Constructs a <code>Base64DecoderException</code> with <code>null</code>
   * as its error detail message.
   */
  public Base64DecoderException() {
    super();
  }

  /**
   * Constructs a <code>Base64DecoderException</code> with the specified detail message.
   * The error message string <code>s</code> can later be
   * retrieved by the <code>{@link Throwable#getMessage}</code>
   * method of class <code>java.lang.Throwable</code>.
   *
   * @param   s   the detail message.
   */
  public Base64DecoderException(String s) {
    super(s);
  }
}
