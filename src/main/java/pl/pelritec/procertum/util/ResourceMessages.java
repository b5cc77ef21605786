/*
 * Looks up message text by key in the Messages resource bundle, returning a default (or the key
 * itself) when the bundle or key is missing, and fills parameters into the found pattern via
 * TextHelper.
 */
package pl.pelritec.procertum.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

class ResourceMessages implements MessageProvider {

    @Override
    public String getMessage(String key) {
        return getMessage(key, key);
    }

    @Override
    public String getMessage(String key, String defaultMessage) {
        try {
            // A MissingResourceException here, from a missing bundle or a missing key, yields the
            // default.
            ResourceBundle messages = ResourceBundle.getBundle("pl/pelritec/procertum/resources/Messages");
            if (messages == null)
                return defaultMessage;
            return (messages.getString(key));
        }
        catch (MissingResourceException e) {
            return defaultMessage;
        }
    }

    @Override
    public String getMessage(String key, String[] args) {
        return getMessage(key, key, args);
    }

    @Override
    public String getMessage(String key, String defaultMessagePattern, String[] params) {
        // The parameters are substituted into the fallback pattern too.
        final String pattern = getMessage(key, defaultMessagePattern);
        return TextHelper.replaceParams(pattern, params);
    }

}
