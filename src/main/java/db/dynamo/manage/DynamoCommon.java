package db.dynamo.manage;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.BatchGetItemResult;
import com.amazonaws.services.dynamodbv2.model.DeleteRequest;
import com.amazonaws.services.dynamodbv2.model.KeysAndAttributes;
import com.amazonaws.services.dynamodbv2.model.PutRequest;
import com.amazonaws.services.dynamodbv2.model.ScanRequest;
import com.amazonaws.services.dynamodbv2.model.ScanResult;
import com.amazonaws.services.dynamodbv2.model.WriteRequest;

import identity.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The DynamoDB requests of the entities, each sent through Dynamo's client; the token is the
 * caller's and is handed through.
 */
public class DynamoCommon {

    /**
     * The token is not read. A put replaces any item that has the same key as a whole, so
     * attributes left out of the item are removed from the stored row.
     */
    public static void putItem(String tableName, Map<String, AttributeValue> item, Token token) {
        Dynamo.getClient().putItem(tableName, item);
    }

    /**
     * Returns null when no item has this key.
     */
    public static Map<String, AttributeValue> fetchItem(String tableName, Map<String, AttributeValue> key, Token token) {
        return Dynamo.getClient().getItem(tableName, key).getItem();
    }

    /**
     * Returns the items found, by table, asking again for unprocessed keys until none are left.
     */
    public static Map<String, List<Map<String, AttributeValue>>> batchGet(Map<String, List<Map<String, AttributeValue>>> keysByTable, Token token) {
        // DynamoDB rejects a BatchGetItem call with more than 100 keys in total, or with the same
        // key twice. The caller's map has to stay within both limits.
        Map<String, KeysAndAttributes> request = new HashMap<>();
        for (String eachTable : keysByTable.keySet()) {
            request.put(eachTable, new KeysAndAttributes().withKeys(keysByTable.get(eachTable)));
        }

        Map<String, List<Map<String, AttributeValue>>> result = new HashMap<>();
        // Unprocessed keys are sent again at once, with no backoff. A null or empty map ends the
        // loop, so an empty keysByTable sends nothing and returns an empty map.
        while (request != null && !request.isEmpty()) {
            BatchGetItemResult batchResult = Dynamo.getClient().batchGetItem(request);
            for (String eachTable : batchResult.getResponses().keySet()) {
                // Items for one table can arrive over several rounds, and they are appended to a
                // single list.
                List<Map<String, AttributeValue>> items = result.get(eachTable);
                if (items == null) {
                    items = new ArrayList<>();
                    result.put(eachTable, items);
                }
                items.addAll(batchResult.getResponses().get(eachTable));
            }
            request = batchResult.getUnprocessedKeys();
        }
        return result;
    }

    /**
     * DynamoDB takes at most 25 writes per BatchWriteItem call across all tables, with no key
     * repeated. The caller has to keep itemsByTable within that.
     */
    public static void batchWrite(Map<String, List<Map<String, AttributeValue>>> itemsByTable, Token token) {
        Map<String, List<WriteRequest>> request = new HashMap<>();
        for (String eachTable : itemsByTable.keySet()) {
            List<WriteRequest> writes = new ArrayList<>();
            for (Map<String, AttributeValue> eachItem : itemsByTable.get(eachTable)) {
                writes.add(new WriteRequest(new PutRequest(eachItem)));
            }
            request.put(eachTable, writes);
        }
        write(request);
    }

    public static void batchDelete(String tableName, List<Map<String, AttributeValue>> keys, Token token) {
        List<WriteRequest> deletes = new ArrayList<>();
        for (Map<String, AttributeValue> eachKey : keys) {
            deletes.add(new WriteRequest(new DeleteRequest(eachKey)));
        }
        Map<String, List<WriteRequest>> request = new HashMap<>();
        request.put(tableName, deletes);
        write(request);
    }

    /**
     * Unprocessed items are sent again until none are left, with no backoff. A table that keeps
     * throttling keeps this loop running.
     */
    private static void write(Map<String, List<WriteRequest>> request) {
        while (request != null && !request.isEmpty()) {
            request = Dynamo.getClient().batchWriteItem(request).getUnprocessedItems();
        }
    }

    /**
     * One page of at most limit items holding only the named attributes, after exclusiveStartKey
     * (null: from the start). The items stand under "SCAN_RESULT_KEY"; "SCAN_LAST_EVALUATED_KEY"
     * holds the last evaluated key, or nothing on the last page.
     */
    public static Map<String, List<Map<String, AttributeValue>>> scanTable(String tableName, List<String> attributeNames, int limit, Map<String, AttributeValue> exclusiveStartKey, Token token) {
        // AttributesToGet, unlike a projection expression, takes reserved words such as NAME as
        // they are.
        ScanResult scanResult = Dynamo.getClient().scan(new ScanRequest(tableName)
                .withAttributesToGet(attributeNames)
                .withLimit(limit)
                .withExclusiveStartKey(exclusiveStartKey));

        // The key is wrapped in a list only to fit the result map's value type. An empty list
        // means the scan is finished.
        List<Map<String, AttributeValue>> lastEvaluatedKey = new ArrayList<>();
        // A page can hold fewer than limit items, or none at all, and still not be the last. Only
        // a missing or empty last evaluated key marks the end.
        if (scanResult.getLastEvaluatedKey() != null && !scanResult.getLastEvaluatedKey().isEmpty()) {
            lastEvaluatedKey.add(scanResult.getLastEvaluatedKey());
        }

        Map<String, List<Map<String, AttributeValue>>> result = new HashMap<>();
        result.put("SCAN_RESULT_KEY", scanResult.getItems());
        result.put("SCAN_LAST_EVALUATED_KEY", lastEvaluatedKey);
        return result;
    }
}
