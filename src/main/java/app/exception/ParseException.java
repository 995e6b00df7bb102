/*
 * Unchecked template error for parsing problems, carrying only a message.
 */
package app.exception;

public class ParseException extends TemplateException {
    public ParseException(String message) {
        super(message);
    }
}
