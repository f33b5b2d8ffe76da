package app.anonimo.models;

/**
 * A base message (a reaction or a topic) of a tag type; its id also names its drawable,
 * message_&lt;id&gt;.
 */
public class BaseMessage extends Model {
    private int id;
    private String name;
    private int tagTypeId;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public void setName(String name) { this.name = name; }

    public void setTagTypeId(int tagTypeId) { this.tagTypeId = tagTypeId; }
}
