/*
 * Loads the index tabs of one category, from a SQLite database when one is registered for the
 * category's code and the category is not an interactions one, otherwise from Palm index files. A
 * category may name a second category in its MIR resource; that one is loaded recursively into
 * merge, and its tabs are counted after this manager's own. Lookups by position below
 * numberOfNodes use the local lists; higher positions go to merge with numberOfNodes subtracted.
 * The getters reflect the last call to read.
 */
package com.quanetix.android.index;

import android.content.Context;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.sync.SQLiteDB;
import com.quanetix.android.sync.SQLiteRec;

import java.util.Vector;

public class IndexManager {
  /**
   * Filled together by getTabs during read; numberOfNodes is the count getTabs returns and bounds
   * local positions.
   */
  private Vector<IndexNode> indexNodes;
  private IndexManager merge;
  private int numberOfNodes;
  private Vector<Index> indexes;

  /**
   * Constructor.
   */
  public IndexManager() {
    indexNodes = new Vector<IndexNode>();
    merge = null;
    numberOfNodes = 0;
    indexes = new Vector<Index>();
  }

  /**
   * This reads in either the sqlite index tabs, or the legacy plf indexes.
   */
  public boolean read(Context context, String catname,
      boolean isInteractionsCat, String creatorId) {
    // Clearing first lets a repeated read replace the earlier load instead of adding to it.
    indexes.clear();
    indexNodes.clear();
    merge = null;
    ResourceRec rm = ResourceDB.getResourceDB(context)
        .getResourceByExtra(context, catname, "MIR");
    // The trimmed blob text of the MIR resource names the category to merge; if that read fails,
    // merge is dropped and this read goes on.
    if (rm != null) {
      String mergeName = rm.getBlobAsString();
      mergeName = mergeName.trim();
      merge = new IndexManager();
      if (merge.read(context, mergeName, isInteractionsCat, creatorId) == false) {
        merge = null;
      }
    }

    int catcode = CategoriesDB.getCategoriesDB(context).getCatCode(catname);
    SQLiteRec srec = SQLiteDB.getRecByCatcode(catcode, context.getString(R.string.base_data_dir), creatorId);

    // A SQLite record is used only for categories that are not interactions ones; interactions
    // categories always go to the Palm files.
    boolean isSQLiteInterations = srec != null && isInteractionsCat == true;
    if (srec != null && isSQLiteInterations == false) {
      // Use SQLite Index files

      String dbname = srec.getDBName();
      String path = UBActivity.getDataDir(context.getString(R.string.base_data_dir), creatorId) + dbname;
      // Unlike the Palm branch, this branch returns true even when no tabs are found.
      numberOfNodes = SQLiteIndex.getTabs(path, catcode, indexNodes, indexes);
    }
    else {
      // Use Palm Index files
      numberOfNodes = PalmIndex.getTabs(context, catname, catcode, indexNodes,
          indexes);
      if (numberOfNodes == 0) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns the index at the given position.
   */
  public Index getIndex(int indexNumber) {
    Index pi = null;
    if (indexNumber >= 0 && indexNumber < numberOfNodes) {
      pi = indexes.elementAt(indexNumber);
    }
    else if (merge != null && indexNumber >= numberOfNodes
        && indexNumber < numberOfNodes + merge.getNumberOfTabs()) {
      pi = merge.getIndex(indexNumber - numberOfNodes);
    }
    return pi;
  }

  /**
   * Returns the total number of index tabs available.
   */
  public int getNumberOfTabs() {
    return merge == null ? numberOfNodes : merge.getNumberOfTabs()
        + numberOfNodes;
  }

  /**
   * Returns the given index node at the given position.
   */
  public IndexNode getIndexNode(int i) {
    // Same mapping as getIndex, but an out-of-range position gives a new placeholder IndexNode
    // instead of null.
    return (i >= 0 && i < numberOfNodes) ? indexNodes.elementAt(i)
        : ((merge != null && i >= numberOfNodes && i < numberOfNodes + merge
            .getNumberOfTabs()) ? merge.getIndexNode(i - numberOfNodes)
            : (new IndexNode("")));
  }

  /**
   * Returns the total number of indexes available.
   */
  public int getSize() {
    // Counts only this manager's own indexes, not merged ones, unlike getNumberOfTabs.
    return indexes.size();
  }

  /**
   * Builds one index without loading the tab lists. A SQLite record wins whether or not the
   * category has an INT resource; otherwise a Palm index is built only for categories without one
   * and kept only if isOK, so the result may be null. indexnum is used only by the Palm branch.
   */
  public static Index getSearchableIndex(Context context,
      String catname, int catCode, int indexnum, String creatorId) {
    Index index = null;
    boolean interactions = false;
    ResourceRec intRR = ResourceDB.getResourceDB(context).getResourceByExtra(
        context, catname, "INT");
    if (intRR != null) {
      interactions = true;
    }

    String baseDataDir = context.getString(R.string.base_data_dir);
    SQLiteRec srec = SQLiteDB.getRecByCatcode(catCode, baseDataDir, creatorId);
    if (srec != null) {
      // Use SQLite Index files
      String dbname = srec.getDBName();
      String path = UBActivity.getDataDir(baseDataDir, creatorId) + dbname;
      index = new SQLiteIndex(path,catCode);
    }
    else if (!interactions) {
      PalmIndex i = new PalmIndex(context, catname, catCode, indexnum);
      if (i.isOK()) {
        index = i;
      }
    }
    return index;
  }
}
