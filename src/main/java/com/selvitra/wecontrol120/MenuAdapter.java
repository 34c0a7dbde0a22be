/*
 * Builds the navigation list for one device: position 0 is a header showing the device's name and
 * color, and positions 1 to 6 are menu rows. Each row takes its title from titles and its icon
 * from menuIcons at index position-1. The constructor fills the six titles in a fixed order, and
 * getCount adds one slot for the header. getView recolors the header circle with device.color,
 * highlights the row whose position equals selectedIndex, and hides rows 3 to 6 when device.admin
 * is 0.
 */
package com.selvitra.wecontrol120;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvitra.wecontrol120.b.Device;

import java.util.LinkedList;
import java.util.List;

public class MenuAdapter extends BaseAdapter {
	private Device device;
	
	private Context context;
	private LayoutInflater inflater;
	
	/**
	 * Compared with adapter positions, which count the header, so 1 marks the first menu row and 0
	 * marks no row.
	 */
	private int selectedIndex;

	protected List<String> titles;
	/**
	 * Paired with titles by index, so the order here must follow the order in which the
	 * constructor adds titles.
	 */
	private Integer[] menuIcons = {
			R.drawable.ic_home_grey600_24dp, 
			R.drawable.ic_usb_grey600_24dp, 
			R.drawable.ic_group_grey600_24dp, 
			R.drawable.ic_storage_grey600_24dp, 
			R.drawable.ic_settings_grey600_24dp, 
			R.drawable.ic_info_grey600_24dp
	};

	public MenuAdapter(Context context, Device device, int selectedIndex) {
		
		this.context = context;
		this.device = device;
		this.selectedIndex = selectedIndex;		

		// The order of these additions fixes the row order and must match menuIcons; for example,
		// the third title added shows beside the third icon.
		titles = new LinkedList<String>();
		titles.add(context.getString(R.string.menu_title_devices));
		titles.add(context.getString(R.string.menu_title_io));
		titles.add(context.getString(R.string.menu_title_users));
		titles.add(context.getString(R.string.menu_title_expansions));
		titles.add(context.getString(R.string.menu_title_settings));
		titles.add(context.getString(R.string.menu_title_system));
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public String getTitle(int position) {
		return titles.get(position);
	}

	@Override
	public int getCount() {
		// The extra slot is the device header; six titles give seven positions, 0 to 6.
		return titles.size()+1;
	}

	@Override
	public Object getItem(int position) {
		// Indexed as in getView: position 0 is the device header, the rows take title position-1.
		return position == 0 ? device : getTitle(position-1);
	}

	@Override
	public int getViewTypeCount() {
		// Must agree with getItemViewType, which returns only 0 for the header and 1 for menu
		// rows.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// The header and the menu rows use different layouts, so they are recycled apart.
		return position == 0 ? 0 : 1;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A convertView is reused only when it is not null, and the separate view types ensure a
		// recycled view already has the layout this position needs.
		View menuView = convertView;

		//Device header
		if (position == 0){
			if (menuView == null)
				menuView = inflater.inflate(R.layout.layout_menu_header, parent, false);
			
			/* Gets a reference to the GradientDrawable in the menu header */
			ImageView image = (ImageView) menuView.findViewById(R.id.deviceCircle);
			image.setImageResource(R.drawable.ic_x_36dp);
			
			/* Changes the color of the device image */
			int deviceColor = Color.parseColor(device.color);
			// The circle's background must be a StateListDrawable whose third child is a
			// GradientDrawable; any other drawable in the layout makes these casts throw
			// ClassCastException.
			final StateListDrawable stateListDrawable = (StateListDrawable) image.getBackground();
			final DrawableContainer.DrawableContainerState drawableContainerState = (DrawableContainer.DrawableContainerState) stateListDrawable.getConstantState();
			final Drawable[] children = drawableContainerState.getChildren();
			final GradientDrawable selectedItem = (GradientDrawable) children[2];
			selectedItem.setColor(deviceColor);		
			
			
			/* Sets the device name */
			TextView name = (TextView) menuView.findViewById(R.id.device_name);
			name.setText(device.name);
		}
		//Menu item
		else{
			if (menuView == null)
				menuView = inflater.inflate(R.layout.list_item_menu, parent, false);
			
			/* ---------- TITLE ---------- */
			TextView textView = (TextView) menuView.findViewById(R.id.text_view_menu);
			textView.setText(getTitle(position-1));
			textView.setTextColor(Color.parseColor("#A6000000"));
			
			/* ---------- ICON ---------- */
			ImageView imageView = (ImageView) menuView.findViewById(R.id.image_view_icon);
			// Shifted by one for the header, so position 1 shows menuIcons[0].
			imageView.setImageResource(menuIcons[position-1]);
			
			// Only the selected row gets a background color; a recycled view loses the one it had.
			if(position==selectedIndex)
				menuView.setBackgroundColor(Color.parseColor("#eceff1"));
			else
				menuView.setBackgroundColor(Color.TRANSPARENT);
		}

		/* Depending on the access level (user / administrator), some entries are hidden to the user */
		
		switch(position) {
		
			// Each case sets visibility explicitly because a recycled row may still be GONE from
			// an earlier position; rows 1 and 2 always show, and rows 3 to 6 are hidden when
			// device.admin is 0.
			case 1: 
				menuView.setVisibility(View.VISIBLE);
				break;
				
			case 2:
				menuView.setVisibility(View.VISIBLE);
				break;
				
			case 3: 
				menuView.setVisibility(View.VISIBLE);
				
				if(device.admin==0)
					menuView.setVisibility(View.GONE);
				
				break;
				
			case 4:
				menuView.setVisibility(View.VISIBLE);
				
				if(device.admin==0)
					menuView.setVisibility(View.GONE);
					
				break;
				
			case 5: 
				menuView.setVisibility(View.VISIBLE);
				
				if(device.admin==0)
					menuView.setVisibility(View.GONE);
					
				break;
				
			case 6:
				menuView.setVisibility(View.VISIBLE);
				
				if(device.admin==0)
					menuView.setVisibility(View.GONE);

				break;
				
			// Reached by position 0, so the header is always visible.
			default:
				menuView.setVisibility(View.VISIBLE);
				break;
		}

		return menuView;
	}
}
