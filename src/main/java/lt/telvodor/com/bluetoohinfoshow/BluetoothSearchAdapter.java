/*
 * Shows discovered devices as list rows, the name with its bond label above the address. The list
 * is the receiver's own, so rows change when the receiver adds entries and notifyDataSetChanged is
 * called; after release() the count is 0.
 */
package lt.telvodor.com.bluetoohinfoshow;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * 蓝牙扫描适配器
 */

public class BluetoothSearchAdapter extends BaseAdapter {
    private List<BluetoothSearchDevice> data;

    public BluetoothSearchAdapter(List<BluetoothSearchDevice> data) {
        this.data = data;
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int position) {
        // Rows are read by position through getName and getAddress instead.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BluetoothHolder holder;
        // Rows are recycled: a view is inflated only when none is passed in, and its holder is
        // kept in the tag so the view lookups run once per view.
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), R.layout.item_blue_device_info, null);
            holder = new BluetoothHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (BluetoothHolder) convertView.getTag();
        }
        holder.bindData(data.get(position));
        return convertView;
    }

    /**
     * 根据位置获取蓝牙名称
     */
    public String getName(int position) {
        return data.get(position).name;
    }

    public String getAddress(int position) {
        return data.get(position).address;
    }

    /**
     * getCount then returns 0; getName, getAddress and getView must not be called after this.
     */
    public void release() {
        data = null;
    }

    public class BluetoothHolder {
        private TextView tvName;
        private TextView tvAddress;

        public BluetoothHolder(View root) {
            tvName = (TextView) root.findViewById(R.id.tv_name_bond);
            tvAddress = (TextView) root.findViewById(R.id.tv_address);
        }

        public void bindData(BluetoothSearchDevice result) {
            tvName.setText(result.toString());
            tvAddress.setText(result.address);
        }
    }
}
