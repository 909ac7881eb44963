package db.dynamo.manage;

import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.regions.DefaultAwsRegionProviderChain;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClientBuilder;
import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import com.amazonaws.services.dynamodbv2.model.BillingMode;
import com.amazonaws.services.dynamodbv2.model.CreateTableRequest;
import com.amazonaws.services.dynamodbv2.model.KeySchemaElement;
import com.amazonaws.services.dynamodbv2.model.KeyType;
import com.amazonaws.services.dynamodbv2.model.ScalarAttributeType;
import com.amazonaws.services.dynamodbv2.util.TableUtils;

import db.annotation.DynamoEntity;

/**
 * Holds the one DynamoDB client, built with the SDK's default credentials and region and pointed
 * at DYNAMO_ENDPOINT when that is set, and maps entity classes to their tables.
 */
public class Dynamo {
    /**
     * Built once on first use and then shared by every request in the process.
     */
    private static AmazonDynamoDB client;

    /**
     * Synchronized so that concurrent first calls end up with one client, not several.
     */
    static synchronized AmazonDynamoDB getClient() {
        if (client == null) {
            AmazonDynamoDBClientBuilder builder = AmazonDynamoDBClientBuilder.standard();
            String endpoint = System.getenv("DYNAMO_ENDPOINT");
            // Without DYNAMO_ENDPOINT the builder uses the default endpoint for the default
            // region. With it set, the region still has to come from the default provider chain.
            if (endpoint != null) {
                builder.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(
                        endpoint, new DefaultAwsRegionProviderChain().getRegion()));
            }
            client = builder.build();
        }
        return client;
    }

    public static String getFinalTableName(Class<?> entityClass) {
        return entityClass.getAnnotation(DynamoEntity.class).tableName();
    }

    /**
     * Creates the entity class's table, keyed by the string attribute "ID", unless it exists, and
     * waits until it is ACTIVE.
     */
    public static void createTableIfNotExists(Class<?> entityClass) throws InterruptedException {
        String tableName = getFinalTableName(entityClass);
        TableUtils.createTableIfNotExists(getClient(), new CreateTableRequest()
                .withTableName(tableName)
                .withKeySchema(new KeySchemaElement("ID", KeyType.HASH))
                .withAttributeDefinitions(new AttributeDefinition("ID", ScalarAttributeType.S))
                .withBillingMode(BillingMode.PAY_PER_REQUEST));
        // A table that was just created is not usable until it is ACTIVE, so the method waits
        // before returning. An existing table passes straight through once it is active.
        TableUtils.waitUntilActive(getClient(), tableName);
    }
}
