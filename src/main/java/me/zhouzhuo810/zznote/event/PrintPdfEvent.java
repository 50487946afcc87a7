/*
 * Immutable message that pairs a file path with a name to show; the two are separate strings, and
 * nothing here checks that the path exists.
 */
package me.zhouzhuo810.zznote.event;

/**
 * A PDF file to print; the resource manager subscribes and hands it to the print service.
 */
public class PrintPdfEvent {

    private String filePath;
    private String fileName;

    public PrintPdfEvent(String filePath, String fileName) {
        this.filePath = filePath;
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileName() {
        return fileName;
    }
}
