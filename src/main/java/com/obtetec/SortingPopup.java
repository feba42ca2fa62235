package com.obtetec;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Dropdown popup listing WorkTypeVO descriptions, with a marker on the row at sortingPosition and
 * an optional color block per row.
 */
public class SortingPopup {
	
	private PopupWindow popupWindow;
	private LayoutInflater inflater;
	private Context context;
	private ArrayList<WorkTypeVO> list;
	private ListView categoryPopupList;
	private ItemAdapter adapter;
	/**
	 * Row index that gets the selected marker; every show call overwrites it, and showPopup(View)
	 * reuses the last value.
	 */
	private int sortingPosition;
	
	private boolean showCategoryColor = false;
	
	private HashMap<String, Integer> categoryColors = null;
	
	private ArrayList<String> categoryIDList = null; 
	
	/**
	 * The popup is built at once, so the context must already be able to inflate layouts and
	 * return the window service.
	 */
	public SortingPopup(Context context,ArrayList<WorkTypeVO> list) {
		this.context = context;
		this.list = list;
		
		init();
	}
	
	/**
	 * The adapter keeps the list it was created with, so a new list gets a new adapter at the next
	 * show.
	 */
	public void setList(ArrayList<WorkTypeVO> list){
		this.list = list;
		adapter = null;
	}
	
	private void init(){
		inflater = LayoutInflater.from(context);
		View layout = inflater.inflate(R.layout.sorting_popup, null);
		// Focusable so the popup takes key input, such as back to dismiss it.
		popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.cg_popup_holo_light));
		
		categoryPopupList = layout.findViewById(R.id.categoryList);
		// A transparent cache hint stops the list filling its background with a solid color while
		// scrolling over the popup drawable.
		categoryPopupList.setCacheColorHint(Color.TRANSPARENT);
		categoryPopupList.measure(0, 0);

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// Half the screen width, e.g. 1080 px gives a 540 px popup; this replaces the WRAP_CONTENT
		// width above.
		int screenWidth = wm.getDefaultDisplay().getWidth();
		popupWindow.setWidth(screenWidth/2);
		popupWindow.setContentView(layout);
	}
	
	public void showPopup(View anchor){
		showSortingPopup(anchor, sortingPosition);
	}
	
	public void showPopup(View anchor,int position){
		showSortingPopup(anchor, position);
	}
	
	/**
	 * left and top are offsets from the anchor's bottom-left corner; top gets 2 extra pixels, the
	 * same gap as the two-argument form.
	 */
	public void showPopup(View anchor,int left,int top,int position){
		sortingPosition = position;
		// The adapter is created on the first show, so list must be non-null by then.
		if(null == adapter){
			adapter = new ItemAdapter(list);
			categoryPopupList.setAdapter(adapter);
		}
		
		if(null != categoryPopupList){
			categoryPopupList.setSelection(position);
		}
		
		// Recycled rows keep their old marker, so they are redrawn against the new
		// sortingPosition.
		adapter.notifyDataSetChanged();
		
		popupWindow.showAsDropDown(anchor, left, top + 2);
	}
	
	public void setWidth(int width){
		popupWindow.setWidth(width);
	}
	
	private void showSortingPopup(View anchor,int position){
		sortingPosition = position;
		if(null == adapter){
			adapter = new ItemAdapter(list);
			categoryPopupList.setAdapter(adapter);
		}
		
		if(null != categoryPopupList){
			categoryPopupList.setSelection(position);
		}
		
		adapter.notifyDataSetChanged();
		
		// 2 px gap between anchor and popup.
		popupWindow.showAsDropDown(anchor, 0, 2);
	}
	
	public void hidePopup(){
		popupWindow.dismiss();
	}
	
	public PopupWindow getPopupWindow(){
		return popupWindow;
	}
	
	public ListView getSortingListview(){
		return categoryPopupList;
	}
	
	private class ItemAdapter extends BaseAdapter{
		ArrayList<WorkTypeVO> list ;
		
		public ItemAdapter(ArrayList<WorkTypeVO> list ) {
			this.list = list;
		}
		
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public WorkTypeVO getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if(null == convertView){
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.sorting_popup_listitem, null);
				holder.txtCategoryName = convertView.findViewById(R.id.txtCategoryName);
				holder.viewSelected = convertView.findViewById(R.id.imageSelected);
				// The color view is only looked up for rows inflated after setShowCategoryColor
				// was called, so enable colors before the first show.
				if (showCategoryColor) {
					holder.categoryColor = convertView.findViewById(R.id.cateogryColor);
					holder.categoryColor.setVisibility(View.VISIBLE);
				}
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			holder.txtCategoryName.setText(list.get(position).getWorkTypeDesc());
			
			if (showCategoryColor) {
				// categoryIDList is read by the same index as list and must be at least as long; a
				// null id, or one without a colour in the map, gives a transparent block.
				String categoryId = categoryIDList.get(position);
				int color = categoryId != null && categoryColors.containsKey(categoryId) ? categoryColors.get(categoryId) : Color.TRANSPARENT;
				holder.categoryColor.setBackgroundColor(color);
			}
			
			// Set in both branches because convertView may carry the marker from another row.
			if(position == sortingPosition){
				holder.viewSelected.setVisibility(View.VISIBLE);
			}else{
				holder.viewSelected.setVisibility(View.INVISIBLE);
			}
			
			return convertView;
		}
		
		private class ViewHolder{
			TextView txtCategoryName;
			View viewSelected,categoryColor;
		}
	}

	/**
	 * Enables the category color indicator view for each list item.
	 * 
	 * @param categoryIDList should be same size of list. Each indexed item in this list is category id for a item in
	 *          list.
	 * @param categoryColors category id color map.
	 */
	public void setShowCategoryColor(ArrayList<String> categoryIDList, HashMap<String, Integer> categoryColors) {
		this.showCategoryColor = true;
		this.categoryIDList = categoryIDList;
		this.categoryColors = categoryColors;
	}
}
