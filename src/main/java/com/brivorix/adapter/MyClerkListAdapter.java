/*
 * Binds a caller-supplied list of clerk maps to rows, one row per map, each showing a name, a
 * master badge and a delete control. Tapping a row's delete control passes that row's position to
 * the registered OnDeleteListioner, which decides what to remove. Rows are recycled through the
 * package-level ViewHolder kept in each view's tag.
 */
package com.brivorix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivorix.R;
import com.brivorix.widget.OnDeleteListioner;

import java.util.List;
import java.util.Map;

public class MyClerkListAdapter extends android.widget.BaseAdapter{
	private Context ctx;
	/**
	 * Held by reference, so getCount and getView always read the caller's current list.
	 */
	private List<Map<String, ?>> names;
	private LayoutInflater inflater;
	private boolean delete = false;
	private OnDeleteListioner mOnDeleteListioner;
	public MyClerkListAdapter(Context ctx, List<Map<String, ?>> names){
		this.ctx = ctx;
		this.names = names;
	}
	public void setDelete(boolean delete){
		this.delete = delete;
	}
	public boolean isDelete(){
		return this.delete;
	}
	
	public void setOnDeleteListioner(OnDeleteListioner onDeleteListioner){
		this.mOnDeleteListioner = onDeleteListioner;
	}
	@Override
	public int getCount() {
		return names.size();
	}

	@Override
	public Object getItem(int position) {
		return names.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so a row's id shifts when items before it are removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = LayoutInflater.from(ctx).inflate(R.layout.clerk_item, null);  
			holder = new ViewHolder();
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_clerk_names);
			holder.tv_master = (TextView)convertView.findViewById(R.id.tv_master);
			holder.delete_action = (TextView)convertView.findViewById(R.id.delete_action);
			convertView.setTag(holder);  
		} else {  
			holder = (ViewHolder) convertView.getTag(); 
		}
		// Rebuilt on every bind so a recycled row reports its current position rather than the one
		// it was first inflated for.
		final View.OnClickListener mOnClickListener = new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(mOnDeleteListioner != null){
					mOnDeleteListioner.onDelete(position);
				}
			}
			
		};
		holder.delete_action.setOnClickListener(mOnClickListener);
		holder.tv_name.setText((String)names.get(position).get("name"));
		// Each map must hold a String under "name" and a Boolean under "isMaster"; the casts
		// depend on it.
		Boolean isMaster = (Boolean)names.get(position).get("isMaster");
		if(isMaster){
			holder.tv_master.setVisibility(View.VISIBLE);
		}else{
			// INVISIBLE rather than GONE keeps the badge's space, so every row lays out the same.
			holder.tv_master.setVisibility(View.INVISIBLE);
		}
		convertView.setTag(holder);
		return convertView;
	}

}
