/*
 * RecyclerView adapter that shows each ProductionInfo of a ProductionList in a ProductionListItem
 * view. setProductionList swaps in new data and redraws every row, and getItemCount treats a null
 * list or array as empty.
 */
package nl.q42.soundfocus;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import nl.q42.soundfocus.api.json.ProductionInfo;
import nl.q42.soundfocus.api.json.ProductionList;
import nl.q42.soundfocus.view.ProductionListItem;

public class ProductionListAdapter extends RecyclerView.Adapter<ProductionListAdapter.ViewHolder> {

    /**
     * May be null; getItemCount then reports zero rows, so onBindViewHolder is not reached.
     */
    ProductionList list;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ProductionListItem item;
        public ViewHolder(ProductionListItem itemView) {
            super(itemView);
            item = itemView;
        }

        public void setProduction(ProductionInfo production) {
            item.setProduction(production);
        }
    }

    public ProductionListAdapter(ProductionList list) {
        this.list = list;
    }

    public void setProductionList(ProductionList list) {
        this.list = list;
        // There is no diff of old against new, so every visible row is rebound.
        this.notifyDataSetChanged();
    }

    @Override
    public ProductionListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(new ProductionListItem(parent.getContext()));
    }

    @Override
    public void onBindViewHolder(ProductionListAdapter.ViewHolder holder, int position) {
        // position stays below getItemCount, so the array index is in range.
        holder.setProduction(list.productions[position]);
    }

    @Override
    public int getItemCount() {
        return list != null && list.productions != null ? list.productions.length : 0;
    }
}
