package unnamed;

/**
 * One entry of the canvas lists: a room (roomName, isOpen = text room, available = no password)
 * or a user (a buddy, a search result, a room occupant or a fetched profile). The pending search
 * is one too: name, age and text are what is asked for.
 */
public final class ListEntry {

    public String roomName;
    public boolean isOpen;
    public boolean available;

    public String name = "";
    public int userId;
    public boolean male;
    public int age;
    public String status = "";
    public String motto = "";
    public String hobby = "";
    public String text = "";
    public boolean online;

    /**
     * Room occupants only: the animated figure, where it stands and where it walks to, in
     * pixels of the room.
     */
    public Figure figure;
    public int x, y, targetX, targetY;
}
