/*
 * Checks EditTextHelper.generateFileName, which takes a note's first line, strips Markdown marks
 * and characters refused in file names, cuts the result to 25 characters and numbers it when the
 * name is already taken.
 */
package me.zhouzhuo810.zznote.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The file name the Markdown editors offer when a note is saved or shared as a file.
 */
@RunWith(RobolectricTestRunner.class)
public class MarkdownFileNameTest {

    @Test
    public void nameComesFromTheFirstLineWithoutMarksAndCharactersFilesRefuse() {
        // "# **Plan**: a/b?" loses the heading and bold marks and ':', '/' and '?', giving "Plan
        // ab"; the 30-character line keeps only its first 25 characters.
        assertEquals("Plan ab", EditTextHelper.generateFileName("# **Plan**: a/b?\nbody", true));
        assertEquals("abcdefghijklmnopqrstuvwxy", EditTextHelper.generateFileName("abcdefghijklmnopqrstuvwxyz0123", true));
    }

    @Test
    public void noteOfOnlyLineBreaksGetsAnEmptyName() {
        assertEquals("", EditTextHelper.generateFileName("\n\n", true));
    }

    @Test
    public void nameTakenByAFileInTheFolderGetsANumber() throws Exception {
        new File(FileUtils.getMarkdownDir(), "Taken.md").createNewFile();
        // With true as the second argument, an existing Taken.md in the Markdown folder turns the
        // name into Taken(1); with false the folder is not checked.
        assertEquals("Taken(1)", EditTextHelper.generateFileName("Taken\nbody", true));
        assertEquals("Taken", EditTextHelper.generateFileName("Taken\nbody", false));
    }
}
