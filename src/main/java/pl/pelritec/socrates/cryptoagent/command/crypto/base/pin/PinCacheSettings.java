/*
 * Reads a PIN cache policy from a request JSON object: an invocation count, a timeout, or both.
 * Validation and parsing happen in one pass inside the constructor, so each value is set only when
 * its key is present and otherwise stays null. Errors throw ParameterException with a localized
 * message from HandlerMessages, which is stored before validation begins.
 */
package pl.pelritec.socrates.cryptoagent.command.crypto.base.pin;

import java.util.Objects;

import javax.json.JsonObject;

import pl.pelritec.socrates.cryptoagent.command.core.request.exception.ParameterException;
import pl.pelritec.socrates.cryptoagent.command.context.HandlerMessages;

public class PinCacheSettings {
  private static final String PIN_CACHE_KEY = "pinCache";
  private static final String INVOCATIONS_KEY = "invocations";
  private static final String TIMEOUT_KEY = "timeout";

  private HandlerMessages messageSource;
  private Integer timeout;
  private Integer invocations;


  /**
   * Tworzy nowy obiekt PinCacheSettings na podstawie JSONu oraz komunikatów
   *
   * @param options        ustawienia pamięci PIN
   * @param messages zbiór komunikatów
   *
   * @throws ParameterException Nieprawidłowy format danych wejściowych
   */
  public PinCacheSettings(JsonObject options, HandlerMessages messages) throws ParameterException {
    Objects.requireNonNull(messages);
    Objects.requireNonNull(options);

    messageSource = messages;
    validate(options);
  }

  /**
   * Null when the request gave no timeout.
   */
  public Integer getTimeout() {
    return timeout;
  }

  /**
   * Null when the request gave no invocation count.
   */
  public Integer getInvocations() {
    return invocations;
  }

  private void validate(JsonObject pinCachePolicy) throws ParameterException {
    // An object with neither key, e.g. {}, fails as a whole under the pinCache name rather than
    // per key.
    if(!pinCachePolicy.containsKey(INVOCATIONS_KEY) && !pinCachePolicy.containsKey(TIMEOUT_KEY)) {
      throw new ParameterException(PIN_CACHE_KEY)
          .setLocalizedUserMessage(messageSource.getMessage("handler.general.validate.atLeastOneParameterRequired"));
    }

    if(pinCachePolicy.containsKey(INVOCATIONS_KEY)) {
      try {
        // A non-number such as "10" makes getInt throw ClassCastException, reported as notANumber.
        invocations = pinCachePolicy.getInt(INVOCATIONS_KEY);
      }
      catch (ClassCastException ex) {
        throw new ParameterException(ex, INVOCATIONS_KEY)
            .setLocalizedUserMessage(messageSource.getMessage("handler.general.validate.value.notANumber"));
      }
    }

    if(pinCachePolicy.containsKey(TIMEOUT_KEY)) {
      try {
        // Same handling as invocations. A present but non-numeric timeout is reported as
        // notANumber.
        timeout = pinCachePolicy.getInt(TIMEOUT_KEY);
      }
      catch (ClassCastException ex) {
        throw new ParameterException(ex, TIMEOUT_KEY)
            .setLocalizedUserMessage(messageSource.getMessage("handler.general.validate.value.notANumber"));
      }
    }
  }
}
