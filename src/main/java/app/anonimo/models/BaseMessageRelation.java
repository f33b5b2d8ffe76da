package app.anonimo.models;

/**
 * A message that can be sent: a base message with its related one (the same id for one alone).
 */
public class BaseMessageRelation extends Model {
    private int id;
    private int baseMessageId;
    private int relatedMessageId;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public int getBaseMessageId() { return baseMessageId; }
    public void setBaseMessageId(int baseMessageId) { this.baseMessageId = baseMessageId; }

    public int getRelatedMessageId() { return relatedMessageId; }
    public void setRelatedMessageId(int relatedMessageId) { this.relatedMessageId = relatedMessageId; }
}
