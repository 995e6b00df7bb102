/*
 * Unchecked base for template errors; the shown subclasses add nothing beyond the message.
 */
package app.exception;

public class TemplateException extends RuntimeException {
    public TemplateException(String message) {
        super(message);
    }
}
