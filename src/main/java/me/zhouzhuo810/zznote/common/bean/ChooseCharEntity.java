/*
 * Immutable pair of a character string and a cursor offset, both set once in the constructor.
 */
package me.zhouzhuo810.zznote.common.bean;

/**
 * A special character offered in the insert-character picker. index is how far the cursor moves
 * past the insertion point once the character is inserted.
 */
public class ChooseCharEntity {

    /**
     * For example, index 1 puts the cursor just after a one-character insert.
     */
    private int index;
    private String name;

    public ChooseCharEntity(int index, String name) {
        this.index = index;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }
}
