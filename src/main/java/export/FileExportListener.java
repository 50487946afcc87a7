/*
 * Callback pair that reports when a file export begins and how it ended.
 */
package export;

/**
 * Progress of a file export (utils.PdfExport): onStart before the work, onFinish once with the
 * outcome and, on success, the path of the written file.
 */
public interface FileExportListener {

    void onStart();

    void onFinish(boolean success, String filePath);
}
