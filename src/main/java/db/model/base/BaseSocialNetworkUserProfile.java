/*
 * Holds the common profile fields for a social-network account and converts them to DynamoDB
 * attribute maps keyed by the string attribute ID, which carries the account id. Subclasses for
 * each network reuse the attribute-name constants when parsing stored items back, so the names
 * written by toAttributeMap and the names read by those parsers must stay in step. Fields are set
 * only in the constructor, and the class exposes no setters.
 */
package db.model.base;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import java.util.HashMap;
import java.util.Map;

public class BaseSocialNetworkUserProfile {
    public static final String NAME_ATTR_NAME = "NAME";
    public static final String GENDER_ATTR_NAME = "GENDER";
    public static final String LOCALE_ATTR_NAME = "LOCALE";
    public static final String EMAIL_ATTR_NAME = "EMAIL";
    public static final String PICTURE_ATTR_NAME = "PICTURE";
    /**
     * The stored attribute name is DNA_ID, which is shorter than the constant's own name, so
     * search for that string when tracing stored items.
     */
    public static final String DNA_ACCOUNT_ID_ATTR_NAME = "DNA_ID";

    private String accountId;
    private String name;
    private String gender;
    private String locale;
    private String email;
    private String pictureUrl;
    private String dnaId;

    public BaseSocialNetworkUserProfile(String accountId, String name, String gender, String locale, String email, String pictureUrl, String dnaId) {
        this.accountId = accountId;
        this.name = name;
        this.gender = gender;
        this.locale = locale;
        this.email = email;
        this.pictureUrl = pictureUrl;
        this.dnaId = dnaId;
    }


    public String getAccountId() {
        return accountId;
    }

    public String getName() {
        return name;
    }

    public String getGender() {
        return gender;
    }

    public String getLocale() {
        return locale;
    }

    public String getEmail() {
        return email;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public String getDnaId() {
        return dnaId;
    }

    /**
     * Returns a new one-entry map holding only the ID key, built fresh on each call, so a caller
     * can change it without affecting this object.
     */
    public Map<String, AttributeValue> keyMap() {
        Map<String, AttributeValue> keyMap = new HashMap<>();

        keyMap.put("ID", new AttributeValue().withS(accountId));

        return keyMap;
    }


    /**
     * ID is always written. Every other field is written only when it is non-null and non-empty,
     * so an empty email is left out of the map rather than stored as an empty string. The
     * subclasses' fromAttributeMap then reads it back as null.
     */
    public Map<String, AttributeValue> toAttributeMap() {
        Map<String, AttributeValue> map = new HashMap<>();

        map.put("ID", new AttributeValue().withS(accountId));

        if ((name != null) && !name.isEmpty()) {
            map.put(NAME_ATTR_NAME, new AttributeValue().withS(name));
        }

        if ((gender != null) && !gender.isEmpty()) {
            map.put(GENDER_ATTR_NAME, new AttributeValue().withS(gender));
        }

        if ((locale != null) && !locale.isEmpty()) {
            map.put(LOCALE_ATTR_NAME, new AttributeValue().withS(locale));
        }

        if ((email != null) && !email.isEmpty()) {
            map.put(EMAIL_ATTR_NAME, new AttributeValue().withS(email));
        }

        if ((pictureUrl != null) && !pictureUrl.isEmpty()) {
            map.put(PICTURE_ATTR_NAME, new AttributeValue().withS(pictureUrl));
        }

        if ((dnaId != null) && !dnaId.isEmpty()) {
            map.put(DNA_ACCOUNT_ID_ATTR_NAME, new AttributeValue().withS(dnaId));
        }


        return map;
    }

    /**
     * Builds the same one-entry ID key map as keyMap.
     */
    public Map<String, AttributeValue> getKey() {
        Map<String, AttributeValue> key = new HashMap<>();
        key.put("ID", new AttributeValue().withS(accountId));

        return key;
    }

}
