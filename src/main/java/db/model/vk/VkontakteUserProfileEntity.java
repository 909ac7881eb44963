/*
 * Persists VKontakte profile records in a DynamoDB table whose final name Dynamo.getFinalTableName
 * derives from this class, and turns stored items back into entities. Writes use the base class's
 * toAttributeMap and reads use fromAttributeMap, so both depend on the same attribute-name
 * constants. The bulk methods fetchAllById, saveList and deleteItems send at most 24 entries per
 * DynamoCommon call and make one more call for any leftover entries. Every static method looks up
 * the table name on its own and forwards the given Token unchanged to each DynamoCommon call.
 */
package db.model.vk;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.google.common.collect.Lists;

import db.annotation.DynamoEntity;
import db.dynamo.manage.Dynamo;
import db.dynamo.manage.DynamoCommon;
import db.model.base.BaseSocialNetworkUserProfile;

import identity.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DynamoEntity(tableName = "vkontakte.user.profile")
public class VkontakteUserProfileEntity extends BaseSocialNetworkUserProfile {
    private static final Logger logger = LoggerFactory.getLogger(VkontakteUserProfileEntity.class);

    public VkontakteUserProfileEntity(String accountId, String name, String gender, String locale, String email, String pictureUrl, String dnaId) {
        super(accountId, name, gender, locale, email, pictureUrl, dnaId);
    }

    /**
     * Returns a new entity carrying the same seven field values. The String values are shared
     * rather than duplicated, and nothing is stored.
     */
    public static VkontakteUserProfileEntity createCopy(VkontakteUserProfileEntity vkontakteUserProfileEntity) {
        return new VkontakteUserProfileEntity(
                vkontakteUserProfileEntity.getAccountId(),
                vkontakteUserProfileEntity.getName(),
                vkontakteUserProfileEntity.getGender(),
                vkontakteUserProfileEntity.getLocale(),
                vkontakteUserProfileEntity.getEmail(),
                vkontakteUserProfileEntity.getPictureUrl(),
                vkontakteUserProfileEntity.getDnaId()
        );
    }

    /**
     * Identical to createCopy except that dnaId becomes newDnaId. The source entity stays as it
     * was, and the table is not changed until the copy is saved.
     */
    public static VkontakteUserProfileEntity createCopyMappedToDifferentDnaAccount(VkontakteUserProfileEntity vkontakteUserProfileEntity, String newDnaId) {
        return new VkontakteUserProfileEntity(
                vkontakteUserProfileEntity.getAccountId(),
                vkontakteUserProfileEntity.getName(),
                vkontakteUserProfileEntity.getGender(),
                vkontakteUserProfileEntity.getLocale(),
                vkontakteUserProfileEntity.getEmail(),
                vkontakteUserProfileEntity.getPictureUrl(),
                newDnaId
        );
    }

    /**
     * The ID attribute must be present, since getS is called on it directly and a missing entry
     * throws a NullPointerException. Every other missing attribute yields null, so a value that
     * toAttributeMap dropped for being empty reads back as null, not as an empty string.
     */
    public static VkontakteUserProfileEntity fromAttributeMap(Map<String, AttributeValue> map) {
        String vkAccountId = map.get("ID").getS();
        String name = (map.get(NAME_ATTR_NAME) != null)?map.get(NAME_ATTR_NAME).getS():null;
        String gender = (map.get(GENDER_ATTR_NAME) != null)?map.get(GENDER_ATTR_NAME).getS():null;
        String locale =(map.get(LOCALE_ATTR_NAME) != null)?map.get(LOCALE_ATTR_NAME).getS():null;
        String email = (map.get(EMAIL_ATTR_NAME) != null)?map.get(EMAIL_ATTR_NAME).getS():null;
        String picture = (map.get(PICTURE_ATTR_NAME) != null)?map.get(PICTURE_ATTR_NAME).getS():null;
        String dnaId = (map.get(DNA_ACCOUNT_ID_ATTR_NAME) != null)?map.get(DNA_ACCOUNT_ID_ATTR_NAME).getS():null;

        return new VkontakteUserProfileEntity(vkAccountId, name, gender, locale, email, picture, dnaId);
    }


    /**
     * Builds the entity and stores its full attribute map with a single putItem call, omitting
     * null or empty fields. How an existing item with the same ID is handled is up to
     * DynamoCommon.putItem. The returned object is the one built here, not one re-read from the
     * table.
     */
    public static VkontakteUserProfileEntity createOrUpdate(String vkAccountId, String name, String gender, String locale, String email, String pictureUrl, String dnaId, Token token) {
        logger.debug("createOrUpdate accountId : " + vkAccountId);

        String finalTableName = Dynamo.getFinalTableName(VkontakteUserProfileEntity.class);

        VkontakteUserProfileEntity vkontakteUserProfileEntity = new VkontakteUserProfileEntity(vkAccountId, name, gender, locale, email, pictureUrl, dnaId);
        Map<String, AttributeValue> attributeValueMap = vkontakteUserProfileEntity.toAttributeMap();

        DynamoCommon.putItem(finalTableName, attributeValueMap, token);

        return vkontakteUserProfileEntity;
    }

    public static VkontakteUserProfileEntity fetchById(String vkAccountId, Token token) {
        logger.debug("fetchById accountId : " + vkAccountId);

        String finalTableName = Dynamo.getFinalTableName(VkontakteUserProfileEntity.class);

        Map<String, AttributeValue> key = new HashMap<>();
        key.put("ID", new AttributeValue().withS(vkAccountId));

        Map<String, AttributeValue> attributeValueMap = DynamoCommon.fetchItem(finalTableName, key, token);
        // fetchItem returning null means no item was found, and the caller receives null.
        if (attributeValueMap == null) {
            return null;
        }

        return fromAttributeMap(attributeValueMap);
    }

   /**
    * Groups ids into key lists and calls batchGet once per 24 keys plus once for any remainder, so
    * 30 ids give calls of 24 and 6. Items are merged per table name, and only the entry for this
    * table is converted. Unknown ids are absent from the output, and the order follows batchGet's
    * results rather than allIdList. An empty id list makes no call and yields an empty list.
    */
   public static List<VkontakteUserProfileEntity> fetchAllById(List<String> allIdList, Token token) {
        logger.debug("fetchAllById");

        String finalTableName = Dynamo.getFinalTableName(VkontakteUserProfileEntity.class);

        Map<String, List<Map<String,AttributeValue>>> keys = new HashMap<>();
        List<Map<String, AttributeValue>> keyList = new ArrayList<>();
        keys.put(finalTableName, keyList);

        Map<String, List<Map<String,AttributeValue>>> result = new HashMap<>();

        int counter = 0;
        for (String eachId : allIdList) {
            Map<String, AttributeValue> key = new HashMap<>();
            key.put("ID", new AttributeValue().withS(eachId));
            keyList.add(key);
            // Incrementing before the comparison counts the key just added, so a batch is sent
            // once the list reaches 24 keys.
            if (++counter >= 24) {
                counter = 0;
                Map<String,List<Map<String,AttributeValue>>> tempResult = DynamoCommon.batchGet(keys, token);

                for (String eachTable : tempResult.keySet()) {
                    List<Map<String,AttributeValue>> tempList = tempResult.get(eachTable);
                    if (tempList != null) {
                        List<Map<String, AttributeValue>> finalList = result.get(eachTable);
                        if (finalList == null) {
                            finalList = new ArrayList<>();
                            result.put(eachTable, finalList);
                        }
                        finalList.addAll(tempList);
                    }
                }

                // New objects are created instead of clearing the old ones, so the next batch
                // begins empty and the list already passed to batchGet is not changed afterwards.
                keys = new HashMap<>();
                keyList = new ArrayList<>();
                keys.put(finalTableName, keyList);
            }
        }
        // A non-zero counter means keys are waiting since the last flush, so an input of exactly
        // 48 ids ends after two calls with no empty third one.
        if (counter > 0) {
            Map<String,List<Map<String,AttributeValue>>> tempResult = DynamoCommon.batchGet(keys, token);
            for (String eachTable : tempResult.keySet()) {
                List<Map<String, AttributeValue>> tempList = tempResult.get(eachTable);
                if (tempList != null) {
                    List<Map<String, AttributeValue>> finalList = result.get(eachTable);
                    if (finalList == null) {
                        finalList = new ArrayList<>();
                        result.put(eachTable, finalList);
                    }
                    finalList.addAll(tempList);
                }
            }
        }
        List<VkontakteUserProfileEntity> finalResult = new ArrayList<>();
        List<Map<String, AttributeValue>> resultForCurTable = result.get(finalTableName);
        if (resultForCurTable != null) {
            for (Map<String, AttributeValue> eachItem : resultForCurTable) {
                finalResult.add(fromAttributeMap(eachItem));
            }
        }

        return finalResult;
    }




    /**
     * Turns each entity into its attribute map and writes them with batchWrite in groups of 24
     * plus one for the remainder; for example, 50 entities give writes of 24, 24 and 2. An empty
     * list triggers no write.
     */
    public static void saveList(List<VkontakteUserProfileEntity> entities, Token token) {
        logger.debug("deleteItems");

        String finalTableName = Dynamo.getFinalTableName(VkontakteUserProfileEntity.class);

        Map<String, List<Map<String, AttributeValue>>> map = new HashMap<>();
        List<Map<String, AttributeValue>> items = new ArrayList<>();
        map.put(finalTableName, items);

        int counter = 0;
        for (VkontakteUserProfileEntity eachAccount : entities) {
            items.add(eachAccount.toAttributeMap());
            counter++;

            if (counter >= 24) {
                DynamoCommon.batchWrite(map, token);
                counter = 0;


                // A fresh map and list after each flush keep already written items out of the next
                // batch.
                map = new HashMap<>();
                items = new ArrayList<>();
                map.put(finalTableName, items);
            }
        }

        if (counter > 0) {
            DynamoCommon.batchWrite(map, token);
        }
    }


    /**
     * Only the ID key, taken from each entity's account id, is used to delete, so the entities'
     * other fields do not matter. Batching follows the same 24-plus-remainder pattern as saveList.
     */
    public static void deleteItems(List<VkontakteUserProfileEntity> itemList, Token token) {
        logger.debug("deleteItems");


        String finalTableName = Dynamo.getFinalTableName(VkontakteUserProfileEntity.class);

        List<Map<String, AttributeValue>> keys = new ArrayList<>();

        int counter = 0;
        for (VkontakteUserProfileEntity eachItem : itemList) {
            Map<String, AttributeValue> key = new HashMap<>();
            key.put("ID", new AttributeValue().withS(eachItem.getAccountId()));
            keys.add(key);
            counter++;

            if (counter >= 24) {
                DynamoCommon.batchDelete(finalTableName, keys, token);
                counter = 0;

                keys = new ArrayList<>();
             }
        }

        if (counter > 0) {
            DynamoCommon.batchDelete(finalTableName, keys, token);
        }

    }


    /**
     * Walks the entire table with scans of howMuch (50) items per page, feeding each page's
     * continuation key into the next scan until none is returned, and converts every item into an
     * entity. DNA_ID is not in the list of attribute names given to scanTable.
     */
    @Deprecated
    public static List<VkontakteUserProfileEntity> fetchThemAll(Token token) {
        logger.debug("fetchThemAll");

        String finalTableName = Dynamo.getFinalTableName(VkontakteUserProfileEntity.class);

        List<VkontakteUserProfileEntity> userProfileEntityList = new ArrayList<>();
        int howMuch = 50;

        Map<String, AttributeValue> lastEvaluatedKey = null;

        do {

            // scan table
            Map<String, List<Map<String, AttributeValue>>> map = DynamoCommon.scanTable(
                    finalTableName,
                    Lists.newArrayList(
                            "ID",
                            NAME_ATTR_NAME,
                            GENDER_ATTR_NAME,
                            LOCALE_ATTR_NAME,
                            EMAIL_ATTR_NAME,
                            PICTURE_ATTR_NAME
                    ),
                    howMuch,
                    lastEvaluatedKey,
                    token);

            // Each page's items arrive under SCAN_RESULT_KEY. The continuation key, if any, is the
            // first entry of the SCAN_LAST_EVALUATED_KEY list.
            List<Map<String, AttributeValue>> itemList = map.get("SCAN_RESULT_KEY");

            // If the continuation list is empty, the loop stops after this page's items are added;
            // otherwise the next scan resumes from the returned key.
            if (!map.get("SCAN_LAST_EVALUATED_KEY").isEmpty()) {
                lastEvaluatedKey = map.get("SCAN_LAST_EVALUATED_KEY").get(0);
            } else {
                lastEvaluatedKey = null;
            }


            for (Map<String, AttributeValue> eachItem : itemList) {
                userProfileEntityList.add(fromAttributeMap(eachItem));
            }

        } while (lastEvaluatedKey != null);


        return userProfileEntityList;
    }


}
