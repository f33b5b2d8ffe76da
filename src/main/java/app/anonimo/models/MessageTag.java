package app.anonimo.models;

/**
 * A message sent to a tag: the tag (by id for sent tags, by name for watched ones), its date and
 * the id of its message relation.
 */
public class MessageTag extends Model {
    private int tagId;
    private int tagTypeId;
    private String tagName;
    private String date;
    private int messageRelation;

    public int getTagId() { return tagId; }
    public void setTagId(int tagId) { this.tagId = tagId; }

    public void setTagTypeId(int tagTypeId) { this.tagTypeId = tagTypeId; }

    public String getTagName() { return tagName; }
    public void setTagName(String tagName) { this.tagName = tagName; }

    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }

    public int getMessageRelation() { return messageRelation; }
    public void setMessageRelation(int messageRelation) { this.messageRelation = messageRelation; }
}
