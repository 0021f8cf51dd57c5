/*
 * Keeps a set of selected positions for RecyclerView adapters and redraws each position whose
 * selection changes. Callers decide what a position means; the log and group lists pass indices
 * into their unfiltered data.
 */
package ru.zenvotia.callsblockerplus.adapters;

import android.util.SparseBooleanArray;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final SparseBooleanArray selectedPositions = new SparseBooleanArray();

    /**
     * Builds the full key list on every call, so cost grows with the number of selected positions.
     */
    public boolean isSelected(int position) {

        return getSelectedItems().contains(position);
    }

    public void toggleSelection(int position) {

        // Unselecting deletes the key instead of storing false, so the array size always equals
        // the selected count.
        if (selectedPositions.get(position, false)) {
            selectedPositions.delete(position);
        } else {
            selectedPositions.put(position, true);
        }
        notifyItemChanged(position);
    }

    public void clearSelection() {

        // Positions are copied before clearing so each formerly selected row can still be redrawn.
        List<Integer> selection = getSelectedItems();
        selectedPositions.clear();
        for (Integer i : selection) {
            notifyItemChanged(i);
        }
    }

    public int getSelectedItemCount() {
        return selectedPositions.size();
    }

    /**
     * Keys come back in ascending order because SparseBooleanArray keeps them sorted.
     */
    public List<Integer> getSelectedItems() {
        List<Integer> items = new ArrayList<>(selectedPositions.size());
        for (int i = 0; i < selectedPositions.size(); i++) {
            items.add(selectedPositions.keyAt(i));
        }
        return items;
    }
}
