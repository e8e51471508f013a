/*
 * Holds the display data for one alarm card, read through getters only, with nothing changed after
 * construction. The three constructors fill different subsets of the fields, and any field a
 * constructor skips keeps its Java default of 0, false or null.
 */
package alarm;

public class AlarmItem {

    private int alarmId;
    private String title;
    private int imageResId;
    private int backgroundColor;
    /**
     * The adapter tests only the value 2, which dims the card.
     */
    private int type;
    private String imageUrl;
    private boolean selected;
    private int position;
    private String description;
    private String tag;
    private String imageKey;
    private String level;

    /**
     * Parses the level text, returning 0 when it cannot be parsed: "7" gives 7, while "abc", " 7"
     * and a null level, which Integer.parseInt rejects with NumberFormatException, all give 0.
     */
    public int getLevelAsInt() {

        int levelInt = 0;
        try {
            levelInt = Integer.parseInt(level);
        } catch (NumberFormatException e) {

            e.printStackTrace();
        }

        return levelInt;
    }

    public String getImageKey() {
        return imageKey;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * 2 = disabled item (shown dimmed, not clickable)
     */
    public int getType() {
        return type;
    }

    /**
     * Returns whatever was passed as alarmId to the constructor.
     */
    public int getAlarmId() {
        return alarmId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getImageResId() {
        return imageResId;
    }

    public String getDescription() {
        return description;
    }

    public String getTitle() {
        return title;
    }

    public int getPosition() {
        return position;
    }

    public String getTag() {
        return tag;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Leaves selected false and description, tag, imageKey and level null, so getLevelAsInt
     * returns 0.
     */
    public AlarmItem(int alarmId, String title, int resId, int backgroundColor, int type, String imgRemoteUrl) {
        this.alarmId = alarmId;
        this.title = title;
        this.imageResId = resId;
        this.backgroundColor = backgroundColor;
        this.type = type;
        this.imageUrl = imgRemoteUrl;
    }

    public AlarmItem(int alarmId, String title, int resId, int backgroundColor, int type, String imgRemoteUrl, int position, String description, String tag, String imgKey, String level) {
        this.alarmId = alarmId;
        this.title = title;
        this.imageResId = resId;
        this.backgroundColor = backgroundColor;
        this.type = type;
        this.imageUrl = imgRemoteUrl;
        this.selected = selected;
        this.position = position;
        this.description = description;
        this.tag = tag;
        this.imageKey = imgKey;
        this.level = level;
    }

    /**
     * Sets no image URL, so the adapter shows the local image resource only.
     */
    public AlarmItem(int alarmId, String title, int resId, int backgroundColor, int type, boolean selected) {
        this.alarmId = alarmId;
        this.title = title;
        this.imageResId = resId;
        this.backgroundColor = backgroundColor;
        this.type = type;

        this.selected = selected;

    }
}
