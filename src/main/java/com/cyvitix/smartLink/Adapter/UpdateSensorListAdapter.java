/*
 * Renders CrateSensors rows from the update_sensor_item layout, showing the sensor and crate ids,
 * with a delete button that removes the entry from the adapter's list in place.
 * getCrateSensorsList returns that same list, so the code that built the adapter reads the edited
 * set from it.
 */
package com.cyvitix.smartLink.Adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvitix.smartLink.Model.CrateSensors;
import com.cyvitix.smartLink.R;

import java.util.List;

public class UpdateSensorListAdapter extends RecyclerView.Adapter<UpdateSensorListAdapter.UpdatedSensorListViewHolder> {

    public class UpdatedSensorListViewHolder extends RecyclerView.ViewHolder {
        TextView mSensorName, mCrateName;
        ImageButton mSensorDelete;

        public UpdatedSensorListViewHolder(View view) {
            super(view);
            mCrateName = view.findViewById(R.id.Update_Senor_List_CrateID_TextView);
            mSensorName = view.findViewById(R.id.Update_Sensor_List_TextView);
            mSensorDelete = view.findViewById(R.id.Update_Sensor_List_Delete_ImageButton);
        }
    }

    /**
     * Package-private and stored by reference, so deletions below also change the caller's list.
     */
    List<CrateSensors> crateSensorsList;

    public UpdateSensorListAdapter(List<CrateSensors> crateSensorsList) {

        this.crateSensorsList = crateSensorsList;
    }

    @Override
    public UpdatedSensorListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.update_sensor_item, parent, false);
        return new UpdatedSensorListViewHolder(view);
    }

    @Override
    public void onBindViewHolder( UpdatedSensorListViewHolder holder, final int position) {
        final CrateSensors sensor = crateSensorsList.get(position);
        // Both ids are turned to text with toString, so a null id would throw here.
        holder.mSensorName.setText(sensor.getSensor_id().toString());
        holder.mCrateName.setText(sensor.getCrate_id().toString());
        holder.mSensorDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick (View v){
                // Removes by the position captured when this row was bound, then notifies with the
                // holder's current position. The full notifyDataSetChanged afterwards rebinds
                // every row, so each listener captures its updated position.
                crateSensorsList.remove(position);
                notifyItemRemoved(holder.getAdapterPosition());
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        // Reads the live list size, so deletions show up in the count at once.
        return crateSensorsList.size();
    }

    public List<CrateSensors> getCrateSensorsList(){
        return crateSensorsList;
    }
}
