/*
 * Bundles lists of mind maps, notes and tables, each typed by a nested BackupEntity class,
 * together with one image path string. Setters assign the given references directly and getters
 * return them, so a caller that changes a list after setting it changes what this object holds.
 * Every field stays null until its setter runs.
 */
package me.zhouzhuo810.zznote.common.bean;

import java.util.List;

public class TransferEntity {

    private List<BackupEntity.NoteMindMapEntity> mindMaps;
    /**
     * Notes use the type nested inside BackupEntity.DirEntity, unlike the mind maps and tables,
     * which are nested directly in BackupEntity.
     */
    private List<BackupEntity.DirEntity.NoteEntity> notes;
    private String originImgPath;
    private List<BackupEntity.NoteTableEntity> tables;

    public List<BackupEntity.NoteMindMapEntity> getMindMaps() {
        return mindMaps;
    }

    public List<BackupEntity.DirEntity.NoteEntity> getNotes() {
        return notes;
    }

    public String getOriginImgPath() {
        return originImgPath;
    }

    public List<BackupEntity.NoteTableEntity> getTables() {
        return tables;
    }

    public void setMindMaps(List<BackupEntity.NoteMindMapEntity> mindMaps) {
        this.mindMaps = mindMaps;
    }

    public void setNotes(List<BackupEntity.DirEntity.NoteEntity> notes) {
        this.notes = notes;
    }

    public void setOriginImgPath(String originImgPath) {
        this.originImgPath = originImgPath;
    }

    public void setTables(List<BackupEntity.NoteTableEntity> tables) {
        this.tables = tables;
    }
}
