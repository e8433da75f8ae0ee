// Stand-in for IndexableRecyclerView (me.yokeyword.indexablerv, not served by any registry here): only the members this app calls.
package me.yokeyword.indexablerv;

/** An item of an indexed list. */
public interface IndexableEntity {
    /** The text the list sorts by and takes the index letter from (pinyin initial for Chinese). */
    String getFieldIndexBy();
}
