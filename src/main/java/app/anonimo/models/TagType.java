package app.anonimo.models;

/**
 * A tag type, such as the kind of vehicle a plate tag belongs to.
 */
public class TagType extends Model {
    private int id;
    private String name;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
