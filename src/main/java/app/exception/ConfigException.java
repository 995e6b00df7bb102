/*
 * Unchecked template error for configuration problems, carrying only a message.
 */
package app.exception;

public class ConfigException extends TemplateException {
    public ConfigException(String message) {
        super(message);
    }
}
