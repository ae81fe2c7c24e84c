/*
 * Declares adding string commands, committing them (which may throw), and IsFilled.
 */
package prisavex;

public interface IHPGL {

    void Add(String pCommand);

    void Commit() throws Exception;

    Boolean IsFilled();

}
