package app.anonimo.models;

import java.util.ArrayList;

/**
 * A sent or watched tag with its tag type name, main flag and, when asked for, its messages
 * newest first.
 */
public class Tag extends Model {
    private int id;
    private String name;
    private String tagTypeName;
    private boolean main;
    private ArrayList<MessageTag> messageTagArrayList;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getTagTypeName() { return tagTypeName; }
    public void setTagTypeName(String tagTypeName) { this.tagTypeName = tagTypeName; }

    public boolean isMain() { return main; }
    public void setMain(boolean main) { this.main = main; }

    public ArrayList<MessageTag> getMessageTagArrayList() { return messageTagArrayList; }
    public void setMessageTagArrayList(ArrayList<MessageTag> messageTagArrayList) { this.messageTagArrayList = messageTagArrayList; }
}
