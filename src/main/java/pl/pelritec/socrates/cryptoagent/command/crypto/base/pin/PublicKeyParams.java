/*
 * Holds the two components of a public key, read as strings from the request keys "n" and "e". The
 * constructor stores the message source, checks the components named in the given set, then reads
 * both with null defaults. As a result, an unchecked and absent component reads as null. A missing
 * required component throws ParameterException with the localized message under
 * validate.valueIsRequired. The strings are kept exactly as sent, with no decoding or numeric
 * parsing.
 */
package pl.pelritec.socrates.cryptoagent.command.crypto.base.pin;

import java.util.EnumSet;
import java.util.Objects;

import javax.json.JsonObject;

import pl.pelritec.socrates.cryptoagent.command.core.request.exception.ParameterException;
import pl.pelritec.socrates.cryptoagent.command.context.HandlerMessages;

public class PublicKeyParams {
  private static final String MODULUS_KEY = "n";
  private static final String EXPONENT_KEY = "e";

  public enum Component { MODULUS, EXPONENT }

  private String modulus;
  private String exponent;

  private HandlerMessages messageSource;



  /**
   * By default both modulus and exponent are required.
   */
  public PublicKeyParams(JsonObject options, HandlerMessages messages) throws ParameterException {
    this(options, messages, EnumSet.of(Component.MODULUS, Component.EXPONENT));
  }


  /**
   * Tworzy nowy obiekt PublicKeyParams na podstawie ustawień JSONu oraz komunikatów
   *
   * @param options        parametry klucza publicznego
   * @param messages       zbiór komunikatów prezentowanych w generowanych
   *                       komunikatach błędów
   * @param optionFields    lista sprawdzanych pól opcjonalnych
   *
   * @throws ParameterException Nieprawidłowy format danych wejściowych
   */
  public PublicKeyParams(JsonObject options, HandlerMessages messages, EnumSet<Component> optionFields) throws ParameterException {
    Objects.requireNonNull(options);
    Objects.requireNonNull(messages);

    // Must precede validation, which builds its error messages from it.
    messageSource = messages;
    validateFields(options, optionFields);

    // Lenient reads, so a component not present in the request becomes null instead of throwing.
    modulus = options.getString(MODULUS_KEY, null);
    exponent = options.getString(EXPONENT_KEY, null);
  }

  private void validateFields(JsonObject options, EnumSet<Component> optionFields) throws ParameterException {
    // A null or empty set is a programming error (IllegalArgumentException), not bad request
    // input.
    if(optionFields == null || optionFields.isEmpty()) {
      throw new IllegalArgumentException("Lista walidowanych pól nie może być pusta");
    }

    if(optionFields.contains(Component.MODULUS)) {
      checkIsNotBlank(options, MODULUS_KEY, "validate.valueIsRequired");
    }

    if(optionFields.contains(Component.EXPONENT)) {
      checkIsNotBlank(options, EXPONENT_KEY, "validate.valueIsRequired");
    }
  }

  /**
   * Any string value passes, including an empty one. Only an absent key or JSON null throws
   * ParameterException.
   */
  public void checkIsNotBlank(JsonObject target, String key, String messageKey) throws ParameterException {
    boolean notBlank = target.containsKey(key) && !target.isNull(key) && target.getString(key) != null;
    if (!notBlank) {
      throw new ParameterException(key).setLocalizedUserMessage(messageSource.getMessage(messageKey));
    }
  }

  public String getModulus() {
    return modulus;
  }

  public String getExponent() {
    return exponent;
  }
}
