/*
 * Shows CrateSensors rows (sensor id and crate id) in a RecyclerView, backed by a list that the
 * adapter changes in place. Each row's delete button removes its entry from that list and
 * refreshes the view. getCrateSensorsList hands the same list back, so the owning screen sees the
 * deletions.
 */
package com.cyvitix.smartLink.Adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvitix.smartLink.Model.CrateSensors;
import com.cyvitix.smartLink.R;

import java.util.List;

public class SensorListAdapter extends RecyclerView.Adapter<SensorListAdapter.SensorListViewHolder> {

    public class SensorListViewHolder extends RecyclerView.ViewHolder{
        TextView mSensorName, mCrateName;
        ImageButton mSensorDelete;

        public SensorListViewHolder( View view) {
            super(view);
            mCrateName = view.findViewById(R.id.Senor_List_CrateID_TextView);
            mSensorName = view.findViewById(R.id.Sensor_List_TextView);
            mSensorDelete = view.findViewById(R.id.Sensor_List_Delete_ImageButton);
        }
    }

    /**
     * Stored by reference, not copied, so removals made here also change the caller's list.
     */
    private List<CrateSensors> crateSensorsList;

    public SensorListAdapter(List<CrateSensors> crateSensorsList){
        this.crateSensorsList = crateSensorsList;
    }

    @NonNull
    @Override
    public SensorListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sensor_item, parent, false);

        return new SensorListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final SensorListViewHolder holder, final int position) {

        CrateSensors sensor = crateSensorsList.get(position);
        // toString is called on both ids, so neither may be null.
        holder.mSensorName.setText(sensor.getSensor_id().toString());
        holder.mCrateName.setText(sensor.getCrate_id().toString());
        holder.mSensorDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The index comes from the position captured at bind time, while notifyItemRemoved
                // uses the holder's current adapter position. The following notifyDataSetChanged
                // rebinds every row, so the remaining rows capture their new positions.
                crateSensorsList.remove(position);
                notifyItemRemoved(holder.getAdapterPosition());
                notifyDataSetChanged();
            }
        });

    }

    @Override
    public int getItemCount() {
        return crateSensorsList.size();
    }

    public List<CrateSensors> getCrateSensorsList(){
        return crateSensorsList;
    }
}
