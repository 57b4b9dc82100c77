/*
 * Extends the Android Keyboard with keyboard-style navigation between keys: previous and next
 * within a row, and above and below between rows. While the superclass constructor parses the
 * layout, the two overridden hooks record every row in creation order and append every key to the
 * list of its parent row. The navigation methods find a key's row by scanning those lists, step
 * through a row by list position, and move between rows by choosing the key whose centre is
 * horizontally nearest. Blank keys, with no icon and no visible label, are skipped and are never
 * returned as targets.
 */
package uie.multiaccess.widget.internal.touchkeyboard;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.inputmethodservice.Keyboard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NavigableKeyboard extends Keyboard {

    /**
     * Rows in the order the layout created them; getKeyAbove and getKeyBelow treat list index
     * order as top to bottom.
     */
    private List<Row> rows;
    /**
     * Keys of each row in the order they were created, which is the order the previous/next moves
     * walk.
     */
    private Map<Row, List<Key>> keysByRow;

    public NavigableKeyboard(Context context, int xmlLayoutResId, int modeId,
            int width, int height) {
        super(context, xmlLayoutResId, modeId, width, height);
    }
    
    /**
     * Runs after createRowFromXml has registered the parent row, so the parent's list already
     * exists; if it did not, keys would be null here.
     */
    @Override
    protected Key createKeyFromXml(Resources res, Row parent, int x, int y,
            XmlResourceParser parser) {
        
        List<Key> keys = this.keysByRow.get(parent);
        
        Key key = super.createKeyFromXml(res, parent, x, y, parser);

        keys.add(key);
        
        return key;
    }
    
    /**
     * This hook runs during the superclass constructor, before this class's field initializers
     * would run, so the fields are created lazily here; giving them initializers would wipe out
     * the rows recorded during parsing.
     */
    @Override
    protected Row createRowFromXml(Resources res, XmlResourceParser parser) {
    
        if (this.rows == null) {
            this.rows = new ArrayList<Row>();
        }
        if (this.keysByRow == null) {
            this.keysByRow = new HashMap<Row, List<Key>>();
        }

        Row newRow = super.createRowFromXml(res, parser);

        this.rows.add(newRow);
        
        List<Key> rowKeys = new ArrayList<Key>();
        this.keysByRow.put(newRow, rowKeys);
        
        return newRow;
    }

    /**
     * Returns null when the key is in no recorded row or is already in the first row.
     */
    public Key getKeyAbove(Key key) {
        Key result = null;

        Row row = findRow(key);
        if (row != null) {
            int i = this.rows.indexOf(row);
            if (i > 0) {
                result = findClosestKey(key, this.keysByRow.get(rows.get(i - 1)));
            }
        }

        return result;
    }

    /**
     * Used by getPreviousKey as its fallback; it moves down one row and wraps from the last row
     * back to the first.
     */
    private Key getFirstKeyOfNextRow(Key key) {
        Key result = null;
        
        int i = 0;
        Row row = null;
        
        // Detect which row holds the indicated key.
        for (Map.Entry<Row, List<Key>> entry : this.keysByRow.entrySet()) {
            if (entry.getValue().contains(key)) {
                row = entry.getKey();
                break;
            }
        }
        
        // A key found in no row yields index -1, so the search starts at the first row.
        i = this.rows.indexOf(row);
        i++;
        if (i == this.rows.size()) {
            i = 0;
        }
        
        List<Key> rowKeys = this.keysByRow.get(this.rows.get(i));
        
        // Returns the leftmost non-blank key of that row, or null if the row is empty or every key
        // in it is blank.
        int j = 0;
        while (j < rowKeys.size() && result == null) {
            result = rowKeys.get(j);
            if (isBlank(result)) {
                result = null;
            }
            j++;
        }
        
        return result;
    }
    
    /**
     * Compares the left edge of the start key with the centre of each candidate. For a key at
     * x=100, a candidate at x=0 with width 80 has its centre at 40, a distance of 60, while one at
     * x=80 with width 80 has its centre at 120, a distance of 20, so the second one wins. The
     * result is null if every candidate is blank.
     */
    private Key findClosestKey(Key key, List<Key> keyList) {
        Key bestCandidate = null;
        int startX = key.x;
        int closestDistance = Integer.MAX_VALUE;
        for (Key candidate : keyList) {
            if (isBlank(candidate)) {
                continue;
            }
            int leftX = candidate.x;
            int centralX = leftX + (candidate.width / 2);
            int distance = Math.abs(startX - centralX);
            // A strict comparison means that on a tie, the earlier key in the list is kept.
            if (distance < closestDistance) {
                closestDistance = distance;
                bestCandidate = candidate;
            }
        }
        return bestCandidate;
    }    
    
    /**
     * A key is blank when it is null, or when it has no icon and its label is null or only
     * whitespace.
     */
    public boolean isBlank(Key candidate) {
        return candidate == null
                || (candidate.icon == null
                        && (candidate.label == null 
                                || candidate.label.toString().trim().length() == 0));
    }

    /**
     * Returns null when the key is in no recorded row or is already in the last row.
     */
    public Key getKeyBelow(Key key) {
        Key result = null;

        Row row = findRow(key);
        if (row != null) {
            int i = this.rows.indexOf(row);
            if (i < this.rows.size() - 1) {
                result = findClosestKey(key, this.keysByRow.get(rows.get(i + 1)));
            }
        }

        return result;
    }

    /**
     * Walks leftwards from the key to the nearest non-blank key in the same row. If there is none,
     * or the key is in no row, it falls back to the first non-blank key of the row below, wrapping
     * around to the top row.
     */
    public Key getPreviousKey(Key key) {
        Key result = null;

        Row row = findRow(key);
        if (row != null) {
            
            // Find key's index in row
            List<Key> rowKeys = keysByRow.get(row);
            
            // Search for the first non-blank keyValue with an index less than key's.
            int i = rowKeys.indexOf(key) - 1;
            
            while (i >= 0 && result == null) {
                Key candidate = rowKeys.get(i);
                if (isBlank(candidate)) {
                    candidate = null;
                }
                result = candidate;
                i--;
            }
        }

        if (result == null) {
            // If we still have no result, then test the first key of the next row down.
            result = getFirstKeyOfNextRow(key);
        }
        
        return result;
    }

    /**
     * Walks rightwards to the nearest non-blank key in the same row; at the end of the row it
     * returns null and does not move to another row.
     */
    public Key getNextKey(Key key) {
        Key result = null;
    
        Row row = findRow(key);
        if (row != null) {
            
            // Find key's index in row
            List<Key> rowKeys = keysByRow.get(row);
            
            // Search for the first non-blank keyValue with an index greater than key's.
            int i = rowKeys.indexOf(key) + 1;
            int size = rowKeys.size() - 1;
            while (i <= size && result == null) {
                Key candidate = rowKeys.get(i);
                if (isBlank(candidate)) {
                    candidate = null;
                }
                result = candidate;
                i++;
            }
        }
        
        return result;        
    }
    
    /**
     * Checks each row's key list in turn and returns the first row that contains the key, or null
     * if no row contains it.
     */
    private Row findRow(Key key) {
        Row result = null;

        for (Map.Entry<Row, List<Key>> entry : keysByRow.entrySet()) {
            if (entry.getValue().contains(key)) {
                result = entry.getKey();
                break;
            }
        }
        
        return result;      
    }   
}
