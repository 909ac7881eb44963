/*
 * Integration tests of FacebookUserProfileEntity against a live DynamoDB server: each test writes
 * rows under its own id prefix, reads them back through the entity's static calls, and compares
 * attribute maps or id sets. Tables are only created when absent and rows are never removed
 * afterwards, so rows from other tests and earlier runs stay in the table.
 */
package db.model.fb;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import db.dynamo.manage.Dynamo;
import db.model.vk.VkontakteUserProfileEntity;

import identity.Token;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * Runs against the DynamoDB server that DYNAMO_ENDPOINT names (stubs/with-dynalite.sh starts one).
 */
public class FacebookUserProfileEntityTest {
    private static final Token TOKEN = new Token();

    /**
     * Runs once before any test; createTableIfNotExists waits until each table is ACTIVE, so the
     * first write does not hit a table that is still being created.
     */
    @BeforeClass
    public static void createTables() throws InterruptedException {
        Dynamo.createTableIfNotExists(FacebookUserProfileEntity.class);
        Dynamo.createTableIfNotExists(VkontakteUserProfileEntity.class);
    }

    /**
     * Builds count unsaved profiles; for example, profiles("many-", 2) gives ids many-0 and
     * many-1, names name0 and name1, and DNA ids dna0 and dna1, with no email or picture.
     */
    private static List<FacebookUserProfileEntity> profiles(String prefix, int count) {
        List<FacebookUserProfileEntity> profiles = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            profiles.add(new FacebookUserProfileEntity(prefix + i, "name" + i, "male", "en_US", null, null, "dna" + i));
        }
        return profiles;
    }

    /**
     * A set, so the checks ignore the order the results come back in.
     */
    private static Set<String> ids(List<? extends FacebookUserProfileEntity> profiles) {
        Set<String> ids = new HashSet<>();
        for (FacebookUserProfileEntity eachProfile : profiles) {
            ids.add(eachProfile.getAccountId());
        }
        return ids;
    }

    @Test
    public void createOrUpdateThenFetchByIdReplacesTheWholeRow() {
        FacebookUserProfileEntity saved = FacebookUserProfileEntity.createOrUpdate("one-1", "Ann", "female", "en_US", "ann@example.com", "http://pictures.example/ann.png", "dna-1", TOKEN);
        assertEquals(saved.toAttributeMap(), FacebookUserProfileEntity.fetchById("one-1", TOKEN).toAttributeMap());

        // Saving the same id with an empty email and a null picture leaves neither on the fetched
        // row: a save replaces the whole stored row, and an empty string reads back as null.
        FacebookUserProfileEntity.createOrUpdate("one-1", "Ann", "female", "en_US", "", null, "dna-1", TOKEN);
        FacebookUserProfileEntity fetched = FacebookUserProfileEntity.fetchById("one-1", TOKEN);
        assertNull(fetched.getEmail());
        assertNull(fetched.getPictureUrl());
        assertEquals("Ann", fetched.getName());

        // An id that was never saved fetches as null, not as an empty profile.
        assertNull(FacebookUserProfileEntity.fetchById("one-unknown", TOKEN));
    }

    @Test
    public void fetchAllByIdReturnsTheFoundOnesOverSeveralBatches() {
        List<FacebookUserProfileEntity> saved = profiles("many-", 49);
        FacebookUserProfileEntity.saveList(saved, TOKEN);

        List<String> wanted = new ArrayList<>(ids(saved));
        // The 49 saved ids plus one unknown make 50 keys; the result must hold exactly the 49
        // found, with the unknown one left out rather than returned as null.
        wanted.add("many-unknown");
        List<FacebookUserProfileEntity> fetched = FacebookUserProfileEntity.fetchAllById(wanted, TOKEN);
        assertEquals(49, fetched.size());
        assertEquals(ids(saved), ids(fetched));

        // An empty id list must yield an empty list.
        assertTrue(FacebookUserProfileEntity.fetchAllById(Collections.<String>emptyList(), TOKEN).isEmpty());
    }

    @Test
    public void saveListStoresEveryProfile() {
        List<FacebookUserProfileEntity> saved = profiles("save-", 30);
        FacebookUserProfileEntity.saveList(saved, TOKEN);

        for (FacebookUserProfileEntity eachProfile : saved) {
            assertEquals(eachProfile.toAttributeMap(), FacebookUserProfileEntity.fetchById(eachProfile.getAccountId(), TOKEN).toAttributeMap());
        }
    }

    @Test
    public void deleteItemsRemovesOnlyTheGivenProfiles() {
        List<FacebookUserProfileEntity> saved = profiles("delete-", 31);
        FacebookUserProfileEntity.saveList(saved, TOKEN);

        // Deletes delete-0 through delete-29 and keeps delete-30, whose surviving name shows that
        // the delete touched only the given keys.
        FacebookUserProfileEntity.deleteItems(saved.subList(0, 30), TOKEN);
        for (FacebookUserProfileEntity eachProfile : saved.subList(0, 30)) {
            assertNull(FacebookUserProfileEntity.fetchById(eachProfile.getAccountId(), TOKEN));
        }
        assertEquals("name30", FacebookUserProfileEntity.fetchById("delete-30", TOKEN).getName());
    }

    @Test
    public void fetchThemAllFollowsEveryPageAndLeavesTheDnaIdNull() {
        List<FacebookUserProfileEntity> saved = profiles("scan-", 60);
        FacebookUserProfileEntity.saveList(saved, TOKEN);

        List<FacebookUserProfileEntity> all = FacebookUserProfileEntity.fetchThemAll(TOKEN);
        assertTrue(ids(all).containsAll(ids(saved)));
        // Every scanned profile, old rows included, must come back without a DNA id, even though
        // each saved one had one.
        for (FacebookUserProfileEntity eachProfile : all) {
            assertNull(eachProfile.getDnaId());
        }
    }

    @Test
    public void copiesKeepEveryFieldButTheRemappedDnaId() {
        FacebookUserProfileEntity original = new FacebookUserProfileEntity("copy-1", "Ann", "female", "en_US", "ann@example.com", "http://pictures.example/ann.png", "dna-1");
        assertEquals(original.toAttributeMap(), FacebookUserProfileEntity.createCopy(original).toAttributeMap());

        Map<String, AttributeValue> expected = original.toAttributeMap();
        // The mapped copy must match the original in every attribute except DNA_ID, which takes
        // the new value.
        expected.put("DNA_ID", new AttributeValue().withS("dna-2"));
        assertEquals(expected, FacebookUserProfileEntity.createCopyMappedToDifferentDnaAccount(original, "dna-2").toAttributeMap());
    }

    @Test
    public void rowMappingLeavesOutEmptyFieldsAndNeedsTheId() {
        FacebookUserProfileEntity sparse = new FacebookUserProfileEntity("row-1", "Ann", "", null, "", null, "");
        Map<String, AttributeValue> row = sparse.toAttributeMap();
        // Empty and null fields are left out of the row, so only ID and NAME remain.
        assertEquals(new HashSet<>(Arrays.asList("ID", "NAME")), row.keySet());

        FacebookUserProfileEntity mapped = FacebookUserProfileEntity.fromAttributeMap(row);
        assertEquals("row-1", mapped.getAccountId());
        assertEquals("Ann", mapped.getName());
        assertNull(mapped.getGender());
        assertNull(mapped.getDnaId());

        Map<String, AttributeValue> key = new HashMap<>();
        key.put("ID", new AttributeValue().withS("row-1"));
        assertEquals(key, sparse.keyMap());
        assertEquals(key, sparse.getKey());

        // Without ID, mapping a row back to a profile must throw NullPointerException, while any
        // other absent attribute just reads as null.
        row.remove("ID");
        assertThrows(NullPointerException.class, () -> FacebookUserProfileEntity.fromAttributeMap(row));
    }
}
