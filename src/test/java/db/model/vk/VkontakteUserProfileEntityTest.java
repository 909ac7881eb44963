/*
 * Integration tests of VkontakteUserProfileEntity against a live DynamoDB server, checking that
 * its rows stay apart from FacebookUserProfileEntity rows and that its list, scan and delete calls
 * work.
 */
package db.model.vk;

import db.dynamo.manage.Dynamo;
import db.model.fb.FacebookUserProfileEntity;

import identity.Token;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Runs against the DynamoDB server that DYNAMO_ENDPOINT names (stubs/with-dynalite.sh starts one).
 */
public class VkontakteUserProfileEntityTest {
    private static final Token TOKEN = new Token();

    @BeforeClass
    public static void createTables() throws InterruptedException {
        Dynamo.createTableIfNotExists(FacebookUserProfileEntity.class);
        Dynamo.createTableIfNotExists(VkontakteUserProfileEntity.class);
    }

    @Test
    public void profilesLiveInTheirOwnTable() {
        VkontakteUserProfileEntity saved = VkontakteUserProfileEntity.createOrUpdate("own-1", "Dina", "female", "ru_RU", "dina@example.com", null, "dna-1", TOKEN);
        assertEquals(saved.toAttributeMap(), VkontakteUserProfileEntity.fetchById("own-1", TOKEN).toAttributeMap());
        // The id finds nothing through the other entity, so each class reads only its own table.
        assertNull(FacebookUserProfileEntity.fetchById("own-1", TOKEN));

        // And the reverse: a row saved through FacebookUserProfileEntity is not visible here.
        FacebookUserProfileEntity.createOrUpdate("own-2", "Ann", null, null, null, null, null, TOKEN);
        assertNull(VkontakteUserProfileEntity.fetchById("own-2", TOKEN));
    }

    @Test
    public void saveListFetchAllByIdFetchThemAllAndDeleteItems() {
        List<VkontakteUserProfileEntity> saved = Arrays.asList(
                new VkontakteUserProfileEntity("list-1", "Egor", "male", "ru_RU", null, null, "dna-2"),
                new VkontakteUserProfileEntity("list-2", "Fedya", null, "uk_UA", "fedya@example.com", null, null));
        VkontakteUserProfileEntity.saveList(saved, TOKEN);
        // Three ids, one never saved, yield the two profiles that were found.
        assertEquals(2, VkontakteUserProfileEntity.fetchAllById(Arrays.asList("list-1", "list-2", "list-unknown"), TOKEN).size());

        // Compares row counts before and after, since the table also keeps rows from other tests
        // and earlier runs; deleting the two saved profiles must drop the count by exactly two.
        int rowsBefore = VkontakteUserProfileEntity.fetchThemAll(TOKEN).size();
        VkontakteUserProfileEntity.deleteItems(saved, TOKEN);
        assertEquals(rowsBefore - 2, VkontakteUserProfileEntity.fetchThemAll(TOKEN).size());
        assertNull(VkontakteUserProfileEntity.fetchById("list-1", TOKEN));
    }
}
