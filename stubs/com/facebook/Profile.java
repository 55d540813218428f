// Stand-in for the Facebook SDK, a sign-in service these machines can't reach (see README.md).
package com.facebook;

import android.net.Uri;

/**
 * Stand-in for the Facebook SDK (see CallbackManager): the signed-in user's profile. Only id and
 * name are read.
 */
public class Profile {
    private static Profile currentProfile;
    private final String id;
    private final String name;

    /**
     * Keeps only id and name; the real Profile also keeps the other names and the link.
     */
    public Profile(String id, String firstName, String middleName, String lastName, String name, Uri linkUri) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public static Profile getCurrentProfile() {
        return currentProfile;
    }

    public static void setCurrentProfile(Profile profile) {
        currentProfile = profile;
    }
}
