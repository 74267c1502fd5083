/*
 * Checks that getDisplayName joins the first and last name of a profile stored in
 * ContactRepository.profiles, and gives an empty string for a uid that has no stored profile.
 */
package app.media.cache;

import static org.junit.Assert.assertEquals;


import app.model.UserProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactRepositoryTest {

    @Test
    public void displayNameComesFromTheStoredProfile() {
        UserProfile profile = new UserProfile("u42");
        profile.firstName = "Ada";
        profile.lastName = "Lovelace";
        // The profile goes straight into the static map, keyed by its uid, and getDisplayName
        // looks it up there.
        ContactRepository.profiles.put(profile.uid, profile);

        assertEquals("Ada Lovelace", ContactRepository.getDisplayName("u42"));
        // an unknown uid has no name yet (AvatarFragment then falls back to the uid)
        assertEquals("", ContactRepository.getDisplayName("u43"));
    }
}
