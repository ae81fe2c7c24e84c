package prisavex;

/**
 * The handler for the lines before the first section header and for the sections that the
 * program does not read: it ignores them.
 */
public class aHPGL implements IHPGL {

    public void Add(String pCommand) {
    }

    public void Commit() {
    }

    public Boolean IsFilled() {
        return false;
    }
}
