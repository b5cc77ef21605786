/*
 * Parses and validates card-selection criteria from a request JSON object: accepted card types,
 * serial number, qualified flag and a readKeys flag. The constructor stores the message source,
 * checks only the options named in the given set, then reads all values. Failed checks throw
 * ParameterException with a localized message from HandlerMessages. A missing, null or empty
 * cardTypes array is read as "any CardType", so getCardTypes never returns an empty list.
 * getQualifiedProfile maps the qualified flag onto a CertificateType.
 */
package pl.pelritec.socrates.cryptoagent.command.crypto.base.pin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

import javax.json.JsonArray;
import javax.json.JsonObject;

import pl.pelritec.socrates.cryptoagent.command.crypto.base.pkcs11.CertificateType;
import pl.pelritec.socrates.cryptoagent.command.core.request.exception.ParameterException;
import pl.pelritec.socrates.cryptoagent.command.context.HandlerMessages;

public class CardSelection {
  private static final String CARD_TYPES_KEY = "cardTypes";
  private static final String QUALIFIED_KEY = "qualified";
  private static final String PARAM_CARD_SERIAL_NUMBER = "serialNumber";
  /**
   * Optional flag that is never validated and defaults to false when absent.
   */
  public static final String READ_PUBLIC_KEYS =  "readKeys";

  public enum Option { cardTypes, qualified, serialNumber }

  /**
   * Either the parsed names in request order, or every CardType when none were given.
   */
  private List<CardType> cardTypes;
  private String serialNumber;
  private boolean qualified;
  private boolean readKeys;

  private HandlerMessages messageSource;



  /**
   * By default only qualified is required, so card types and serial number may be omitted.
   */
  public CardSelection(JsonObject options, HandlerMessages messages) throws ParameterException {
    this(options, messages, EnumSet.of(Option.qualified));
  }


  /**
   * Tworzy obiekt CardSelection na podstawie JsonObject i pojemnika z lokalizowanymi komunikatami.
   *
   * @param options    opcje przechowujące kryteria wyboru karty
   * @param messages   zbiór komunikatów prezentowanych w generowanych
   *                           komunikatach błędów
   * @param optionList lista sprawdzanych pól opcjonalnych
   */
  public CardSelection(JsonObject options, HandlerMessages messages, EnumSet<Option> optionList) throws ParameterException {
    Objects.requireNonNull(options);
    Objects.requireNonNull(messages);

    // Set before validateFields, since each validator needs it for its error message.
    messageSource = messages;
    validateFields(options, optionList);

    // The array is parsed again here. If cardTypes was not in the validated set, an unknown name
    // surfaces as a plain IllegalArgumentException instead of ParameterException.
    cardTypes = parseCardTypes(options.getJsonArray(CARD_TYPES_KEY));
    serialNumber = options.getString(CardSelection.PARAM_CARD_SERIAL_NUMBER, null);
    // Strict getter, so qualified must be present even when it was not validated.
    qualified = options.getBoolean(QUALIFIED_KEY);
    readKeys = options.getBoolean(READ_PUBLIC_KEYS, false);
  }

  private void validateFields(JsonObject options, EnumSet<Option> optionList) throws ParameterException {
    if(optionList == null || optionList.isEmpty()) {
      throw new IllegalArgumentException("Lista walidowanych pól nie może być pusta");
    }

    validateCardTypes(options, optionList);
    validateSerialNumber(options, optionList);
    validateQualified(options, optionList);
  }

  private void validateCardTypes(JsonObject options, EnumSet<Option> optionList) throws ParameterException {
    if(optionList.contains(Option.cardTypes)) {
      // A missing key or JSON null is rejected. An empty array [] passes and later yields all five
      // card types.
      if (!options.containsKey(CARD_TYPES_KEY) || options.isNull(CARD_TYPES_KEY)) {
        throw new ParameterException(CARD_TYPES_KEY)
            .setLocalizedUserMessage(messageSource.getMessage("handler.general.validate.value.isRequired"));
      }

      try {
        // Parsed only to detect bad names: ["3.0","X"] fails on "X" and is reported as
        // unsupportedCardType.
        parseCardTypes(options.getJsonArray(CARD_TYPES_KEY));
      }
      catch (IllegalArgumentException ex) {
        throw new ParameterException(ex, CARD_TYPES_KEY)
            .setLocalizedUserMessage(
                messageSource.getMessage("handler.general.validate.unsupportedCardType"));
      }
    }
  }

  private void validateSerialNumber(JsonObject options, EnumSet<Option> optionList) throws ParameterException {
    if(optionList.contains(Option.serialNumber)) {
      checkIsNotBlank(options, PARAM_CARD_SERIAL_NUMBER, "handler.general.validate.value.isRequired");
    }
  }

  private void validateQualified(JsonObject options, EnumSet<Option> fields) throws ParameterException {
    if(fields.contains(Option.qualified)) {
      if(!options.containsKey(QUALIFIED_KEY)) {
        throw new ParameterException(QUALIFIED_KEY)
            .setLocalizedUserMessage(messageSource.getMessage("handler.general.validate.value.isRequired"));
      }

      try {
        options.getBoolean(QUALIFIED_KEY);
      }
      catch (ClassCastException ex) {
        throw new ParameterException(ex, QUALIFIED_KEY)
            .setLocalizedUserMessage(messageSource.getMessage("handler.general.validate.value.isNotBoolean"));
      }
    }
  }

  /**
   * Each element is read as a JSON string and matched through CardType.fromString, keeping order
   * and duplicates, e.g. ["2.3","GEMALTO"] gives [V_2_3, GEMALTO].
   */
  private List<CardType> parseCardTypes(JsonArray container) {
    List<CardType> cardList = new ArrayList<>();

    if( container != null && container.size() > 0 ) {
      for(int i=0; i<container.size(); i++) {
        cardList.add(CardType.fromString(container.getJsonString(i).getString()));
      }
    }
    else {
      // brak listy typów oznacza dowolny obsługiwany typ karty
      cardList = Arrays.asList(CardType.values());
    }

    return cardList;
  }

  /**
   * Accepts any string value, even empty. It throws ParameterException only when the key is absent
   * or JSON null.
   */
  public void checkIsNotBlank(JsonObject target, String key, String messageKey) throws ParameterException {
    boolean notBlank = target.containsKey(key) && !target.isNull(key) && target.getString(key) != null;
    if (!notBlank) {
      throw new ParameterException(key).setLocalizedUserMessage(messageSource.getMessage(messageKey));
    }
  }

  /**
   * Returns the stored list itself, not a copy.
   */
  public List<CardType> getCardTypes() {
    return cardTypes;
  }

  public String getSerialNumber() {
    return serialNumber;
  }

  public boolean isQualified() {
    return qualified;
  }

  public boolean isReadKeys() { return readKeys; }

  public CertificateType getQualifiedProfile() {
    return isQualified() ? CertificateType.qualified : CertificateType.nonQualified;
  }


  /**
   * Includes qualified, readKeys and serialNumber but not the card types.
   */
  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("CardInfo{");
    sb.append("qualified=").append(qualified);
    sb.append("readKeys=").append(readKeys);
    sb.append(", serialNumber='").append(serialNumber).append('\'');
    sb.append('}');
    return sb.toString();
  }
}
