package unnamed;

public final class Profile {

    private Profile() {
    }

    /** Gives the player this name unless one is already set. */
    public static void setName(String name) {
        TextBuffer current = GameCanvas.getProfileName();
        // A blank name counts as unset, so it is replaced just like a missing one.
        if (current == null || current.length() == 0) {
            GameCanvas.setProfileName(TextFactory.create(name));
        }
    }
}
