/*
 * Value object that pairs an edit type code with its payload, created only through of.
 */
package cn.uc.android.lib.valuebinding.binder;

/**
 * One edit of the rows of a {@link RecyclerViewBinding}, given to it as its value. type: 0 insert one at
 * the top, 1 insert a list at the top, 2 append one, 3 append a list, 4 update the item with data's key,
 * 5 delete the item with data's key, 6 insert one at index, 7 insert a list at index.
 */
public class DataChange {
    int type;
    Object data;
    /**
     * of leaves this at 0; it is the position used by types 6 and 7.
     */
    int index;

    private DataChange(int type, Object data) {
        this.type = type;
        this.data = data;
    }

    public static DataChange of(int type, Object data) {
        return new DataChange(type, data);
    }
}
