/*
 * Parses and validates one card's description from a request JSON object: card type, serial
 * number, qualified flag and an optional PIN. The constructor stores the message source, checks
 * only the fields named in the given set, and then reads all values. Any failed check throws
 * ParameterException carrying a localized message from HandlerMessages, so callers can report the
 * bad key to the user. Getters expose the parsed values, and getQualifiedProfile maps the
 * qualified flag onto a CertificateType.
 */
package pl.pelritec.socrates.cryptoagent.command.crypto.base.pin;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Optional;

import javax.json.JsonObject;

import org.apache.commons.lang.StringUtils;

import pl.pelritec.socrates.cryptoagent.command.crypto.base.pkcs11.CertificateType;
import pl.pelritec.socrates.cryptoagent.command.core.request.exception.ParameterException;
import pl.pelritec.socrates.cryptoagent.command.context.HandlerMessages;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.PinEntry;

public class CardInfo {
  private static final String TYPE_KEY = "type";
  private static final String QUALIFIED_KEY = "qualified";
  private static final String PARAM_CARD_SERIAL_NUMBER = "serialNumber";
  private static final String PIN_KEY = "pin";

  /**
   * Names the checks the constructor can run. It does not limit which keys are read afterwards.
   */
  public enum Field { serialNumber, qualified, cardType, pin }

  private CardType cardType;
  private String serialNumber;
  private boolean qualified;
  /**
   * Null when the request carries no usable PIN. getPin turns that into an empty Optional.
   */
  private final PinEntry pin;

  private HandlerMessages messageSource;



  /**
   * By default only cardType and qualified are required, so a missing serial number or PIN is
   * accepted here.
   */
  public CardInfo(JsonObject object, HandlerMessages messages) throws ParameterException {
    this(object, messages, EnumSet.of(Field.cardType, Field.qualified));
  }


  /**
   * Tworzy obiekt CardInfo na podstawie JsonObject i pojemnika z lokalizowanymi komunikatami.
   *
   * @param options    opcje przechowujące informacje o karcie
   * @param messages   zbiór komunikatów prezentowanych w generowanych
   *                           komunikatach błędów
   * @param fields     lista sprawdzanych pól
   */
  public CardInfo(JsonObject options, HandlerMessages messages, EnumSet<Field> fields) throws ParameterException {
    Objects.requireNonNull(options);
    Objects.requireNonNull(messages);

    // Must be assigned before validateFields, because every validator builds its error text from
    // it.
    messageSource = messages;
    validateFields(options, fields);

    // Type and qualified are read with the strict JSON getters, which throw when the key is
    // absent. These reads succeed only when the keys are present, whether or not they were
    // validated. The serial number instead falls back to null.
    cardType = CardType.fromString(options.getString(TYPE_KEY));
    serialNumber = options.getString(CardInfo.PARAM_CARD_SERIAL_NUMBER, null);
    qualified = options.getBoolean(QUALIFIED_KEY);
    // A missing or whitespace-only PIN such as "   " leaves pin null. Any other string is copied
    // into a PinEntry as a char array.
    pin = StringUtils.isBlank(options.getString(PIN_KEY, null)) ?
        null : new PinEntry(options.getString(PIN_KEY).toCharArray());
  }

  /**
   * A null or empty set is treated as a programming error (IllegalArgumentException), not bad
   * input. Checks then run in a fixed order, and the first failure throws and skips the rest.
   */
  private void validateFields(JsonObject options, EnumSet<Field> fields) throws ParameterException {
    if(fields == null || fields.isEmpty()) {
      throw new IllegalArgumentException("Lista walidowanych pól nie może być pusta");
    }

    validateCardType(options, fields);
    validateSerialNumber(options, fields);
    validateQualified(options, fields);
    validatePin(options, fields);
  }

  private void validateCardType(JsonObject options, EnumSet<Field> fields) throws ParameterException {
    if(fields.contains(Field.cardType)) {
      // The presence check runs first, so a missing type is reported as isRequired rather than as
      // unsupportedCardType.
      checkIsNotBlank(options, TYPE_KEY, "handler.general.validate.value.isRequired");

      try {
        // An unknown value such as "4.0" matches no CardType, and its IllegalArgumentException is
        // rewrapped as unsupportedCardType.
        CardType.fromString(options.getString(TYPE_KEY));
      }
      catch (IllegalArgumentException ex) {
        throw new ParameterException(ex, TYPE_KEY)
            .setLocalizedUserMessage(
                messageSource.getMessage("handler.general.validate.unsupportedCardType"));
      }
    }
  }

  private void validateSerialNumber(JsonObject options, EnumSet<Field> fields) throws ParameterException {
    if(fields.contains(Field.serialNumber)) {
      checkIsNotBlank(options, PARAM_CARD_SERIAL_NUMBER, "handler.general.validate.value.isRequired");
    }
  }

  private void validateQualified(JsonObject options, EnumSet<Field> fields) throws ParameterException {
    if(fields.contains(Field.qualified)) {
      // An absent key is reported as isRequired before the type check.
      if(!options.containsKey(QUALIFIED_KEY)) {
        throw new ParameterException(QUALIFIED_KEY)
            .setLocalizedUserMessage(messageSource.getMessage("handler.general.validate.value.isRequired"));
      }

      try {
        // A present but non-boolean value, e.g. "yes", makes getBoolean throw ClassCastException,
        // which is reported as isNotBoolean.
        options.getBoolean(QUALIFIED_KEY);
      }
      catch (ClassCastException ex) {
        throw new ParameterException(ex, QUALIFIED_KEY)
            .setLocalizedUserMessage(messageSource.getMessage("handler.general.validate.value.isNotBoolean"));
      }
    }
  }

  private void validatePin(JsonObject options, EnumSet<Field> fields) throws ParameterException {
    if(fields.contains(Field.pin)) {
      // Rejects both an absent PIN and a whitespace-only one with isRequired.
      if (!options.containsKey(PIN_KEY) || StringUtils.isBlank(options.getString(PIN_KEY))) {
        throw new ParameterException(PIN_KEY)
            .setLocalizedUserMessage(messageSource.getMessage("handler.general.validate.value.isRequired"));
      }
    }
  }

  /**
   * Passes for any string value, even "" or "  ", and throws ParameterException only when the key
   * is absent or mapped to JSON null.
   */
  public void checkIsNotBlank(JsonObject target, String key, String messageKey) throws ParameterException {
    boolean notBlank = target.containsKey(key) && !target.isNull(key) && target.getString(key) != null;
    if (!notBlank) {
      throw new ParameterException(key).setLocalizedUserMessage(messageSource.getMessage(messageKey));
    }
  }

  public CardType getType() {
    return cardType;
  }

  public String getSerialNumber() {
    return serialNumber;
  }

  public boolean isQualified() {
    return qualified;
  }

  public CertificateType getQualifiedProfile() {
    return isQualified() ? CertificateType.qualified : CertificateType.nonQualified;
  }

  public Optional<PinEntry> getPin() {
    return Optional.ofNullable(pin);
  }

  /**
   * The PIN is left out, so logging this object never prints it.
   */
  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("CardInfo{");
    sb.append("qualified=").append(qualified);
    sb.append(", serialNumber='").append(serialNumber).append('\'');
    sb.append(", type=").append(cardType);
    sb.append('}');
    return sb.toString();
  }
}
