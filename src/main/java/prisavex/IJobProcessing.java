package prisavex;

/**
 * The jobs that prisavex.Process runs on the export a Job wraps.
 */
public interface IJobProcessing {

    export GetExport();

    void Draw();

    void Mill(nets pNets);

    void Drill(parts pParts);

    void Cut(board pBoard);

    void Finalize();
}
