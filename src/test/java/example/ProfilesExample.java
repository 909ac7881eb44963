/*
 * Shows the two entity classes used through the same static calls with one shared token, with both
 * printed through their common BaseSocialNetworkUserProfile type. Table creation must come first,
 * since every later call reads or writes those tables.
 */
package example;

import com.google.common.collect.Lists;

import db.dynamo.manage.Dynamo;
import db.model.base.BaseSocialNetworkUserProfile;
import db.model.fb.FacebookUserProfileEntity;
import db.model.vk.VkontakteUserProfileEntity;

import identity.Token;

import java.util.List;

/**
 * Creates both tables, then for each network saves, fetches, lists and deletes profiles, printing
 * each result. Run it with stubs/with-dynalite.sh (see the README).
 */
public class ProfilesExample {

    public static void main(String[] args) throws InterruptedException {
        Token token = new Token();
        // Each call blocks until its table is ACTIVE, and an existing table keeps its rows, so
        // reruns also list rows left by earlier runs.
        Dynamo.createTableIfNotExists(FacebookUserProfileEntity.class);
        Dynamo.createTableIfNotExists(VkontakteUserProfileEntity.class);

        // createOrUpdate returns the saved profile, so it can be printed without a fetch.
        print("Facebook createOrUpdate", FacebookUserProfileEntity.createOrUpdate("fb-1", "Ann", "female", "en_US", "ann@example.com", "http://pictures.example/ann.png", "dna-1", token));
        print("Facebook fetchById", FacebookUserProfileEntity.fetchById("fb-1", token));
        List<FacebookUserProfileEntity> facebookProfiles = Lists.newArrayList(
                new FacebookUserProfileEntity("fb-2", "Bob", "male", "en_GB", null, null, "dna-2"),
                new FacebookUserProfileEntity("fb-3", "Cid", null, "fr_FR", "cid@example.com", null, null));
        FacebookUserProfileEntity.saveList(facebookProfiles, token);
        printAll("Facebook fetchAllById", FacebookUserProfileEntity.fetchAllById(Lists.newArrayList("fb-2", "fb-3"), token));
        // The scan shows profiles without DNA ids, as the entity tests expect from fetchThemAll.
        printAll("Facebook fetchThemAll", FacebookUserProfileEntity.fetchThemAll(token));
        // Only fb-2 and fb-3 are deleted; fb-1 stays, so the next listing still shows it.
        FacebookUserProfileEntity.deleteItems(facebookProfiles, token);
        printAll("Facebook fetchThemAll after deleteItems of fb-2, fb-3", FacebookUserProfileEntity.fetchThemAll(token));

        print("VKontakte createOrUpdate", VkontakteUserProfileEntity.createOrUpdate("vk-1", "Dina", "female", "ru_RU", "dina@example.com", "http://pictures.example/dina.png", "dna-1", token));
        print("VKontakte fetchById", VkontakteUserProfileEntity.fetchById("vk-1", token));
        List<VkontakteUserProfileEntity> vkontakteProfiles = Lists.newArrayList(
                new VkontakteUserProfileEntity("vk-2", "Egor", "male", "ru_RU", null, null, "dna-2"),
                new VkontakteUserProfileEntity("vk-3", "Fedya", null, "uk_UA", "fedya@example.com", null, null));
        VkontakteUserProfileEntity.saveList(vkontakteProfiles, token);
        printAll("VKontakte fetchAllById", VkontakteUserProfileEntity.fetchAllById(Lists.newArrayList("vk-2", "vk-3"), token));
        printAll("VKontakte fetchThemAll", VkontakteUserProfileEntity.fetchThemAll(token));
        VkontakteUserProfileEntity.deleteItems(vkontakteProfiles, token);
        printAll("VKontakte fetchThemAll after deleteItems of vk-2, vk-3", VkontakteUserProfileEntity.fetchThemAll(token));
    }

    /**
     * Prints a count line, then each profile indented under it; it works for either entity class
     * through the common base type.
     */
    private static void printAll(String title, List<? extends BaseSocialNetworkUserProfile> profiles) {
        System.out.println(title + ": " + profiles.size() + " profile(s)");
        for (BaseSocialNetworkUserProfile eachProfile : profiles) {
            print("  ", eachProfile);
        }
    }

    private static void print(String title, BaseSocialNetworkUserProfile profile) {
        // toAttributeMap leaves out empty and null fields, so an absent email or picture does not
        // show in the output.
        System.out.println(title + " " + profile.toAttributeMap());
    }
}
