/*
 * Binds a list of recorded-call entries to rows of a list view and turns taps in a row into
 * actions. getView reuses each row's child views through a ViewHolder and fills them from the
 * shared static list. A checkbox change marks the entry selected. A tap on the pin area sends a
 * PIN_UNPIN request to CallRecService and flips the pin image at once. A tap on the row goes to
 * the hosting activity. The static MultipleItems works on whichever list the most recently built
 * adapter received.
 */
package honest.call.recorder.helper.callrec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import honest.call.recorder.MyApplication;
import honest.call.recorder.R;
import honest.call.recorder.utility.AppSharedPreference;

import java.util.ArrayList;

public class CallListAdapter extends BaseAdapter  {
      
      private Activity l_activity;
      /**
       * Static, so every adapter instance and MultipleItems share the list passed to the latest
       * constructor, and changes to the caller's list show here without copying.
       */
      private static ArrayList<CallListItem> l_data;
      public Resources l_res;
      CallListItem tempValues = null;
      private static LayoutInflater l_inflater = null;
      String l_fname  = "";
      private AppSharedPreference preference = null;
       
       /**
        * The activity is kept both for inflating rows and for the row-click callback, so it must
        * be a CallRecorder or the row click fails with a ClassCastException.
        */
       public CallListAdapter(Activity a, ArrayList<CallListItem> d ,Resources resLocal) {
       	super();
           l_activity = a;
           l_data = d;
           l_res = resLocal;
           l_inflater = (LayoutInflater)l_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
           preference = new AppSharedPreference(l_activity);
       }
       
       /**
        * Caches the row's child views in the row's tag, so a recycled row skips the findViewById
        * lookups; callId, callNumber and callType are never filled.
        */
       public static class ViewHolder{
           public  TextView callId = null;
           public  TextView callerName = null;
           public  TextView callNumber = null;
           public  TextView callType = null;
           public  TextView callTime = null;
           public  TextView callFile = null; 
           public  ImageView imgCallType = null;
           public  ImageView imgPin = null;
           public  CheckBox chkBox = null;
           public RelativeLayout rl_pin_unpin_layer = null;
      }
       
       public int getCount() {
           return l_data.size();
       }
   
       public Object getItem(int position) {
           return l_data.get(position);
       }
   
       /**
        * The id is the index, so it changes when entries are inserted or removed.
        */
       public long getItemId(int position) {
           return position;
       }
       
       public View getView(final int position, View convertView, ViewGroup parent) {
	       View l_view = convertView;
	       ViewHolder l_holder = null;
	       // A null convertView means no row can be recycled, so a new row is inflated and its
	       // holder is attached; otherwise the holder stored earlier is read back.
	       if(convertView == null){
	           l_view = l_inflater.inflate(R.layout.call_row_item, null);
	           /****** View Holder Object to contain call_row_item.xml file elements ******/
	           l_holder= new ViewHolder();
	           l_holder.callerName = (TextView)l_view.findViewById(R.id.callername);
	           l_holder.callTime = (TextView)l_view.findViewById(R.id.calltime);
	           l_holder.callFile = (TextView)l_view.findViewById(R.id.callfile);
	           l_holder.imgCallType = (ImageView)l_view.findViewById(R.id.imgCallType);
	           l_holder.imgPin = (ImageView)l_view.findViewById(R.id.imgPin1);
	           l_holder.chkBox = (CheckBox) l_view.findViewById(R.id.chkRecorder);
	           l_holder.rl_pin_unpin_layer = (RelativeLayout)l_view.findViewById(R.id.rl_pin_unpin_layer);
	           l_view.setTag( l_holder );
	       }
	       else {
	           l_holder=(ViewHolder)l_view.getTag();
	       }
	       if(l_data.size()<=0){
	           l_holder.callerName.setText("No Data");
	       }
	       else{
				tempValues = l_data.get( position );
				l_holder.callerName.setText(tempValues.getCallerName());
				// Only "o" shows the outgoing icon; any other type, including an empty one, shows
				// the incoming icon.
				if(tempValues.getCallType().equals("o"))
					l_holder.imgCallType.setImageResource(android.R.drawable.sym_call_outgoing);
				else
					l_holder.imgCallType.setImageResource(android.R.drawable.sym_call_incoming);
				
				// The pin state is written into the tags of both the image and the pin area,
				// because the click handler reads the current state from the clicked view's tag
				// rather than from the entry.
				if(tempValues.getPinnedFile().equalsIgnoreCase("1")){
					l_holder.imgPin.setImageResource(R.drawable.call_record_greenpin);
					l_holder.imgPin.setTag("1");
					l_holder.rl_pin_unpin_layer.setTag("1");
				}else{
					l_holder.imgPin.setImageResource(R.drawable.call_record_pin);
					l_holder.imgPin.setTag("0") ;
					l_holder.rl_pin_unpin_layer.setTag("0");
				}
				
				l_holder.callTime.setText(tempValues.getCallTime());
				l_holder.callFile.setText(tempValues.getCallFile());
				// The listener reads the position from the checkbox tag, not from the captured
				// position, because a recycled checkbox keeps whichever listener and tag were set
				// last.
				l_holder.chkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						int getPosition = (Integer) buttonView.getTag();
						l_data.get(getPosition).setSelected(isChecked);
						
					}
				});
				// The tag must be set before setChecked: setChecked can fire the listener, and
				// with a stale tag it would change the selection of another row's entry.
				l_holder.chkBox.setTag(position);
				l_holder.chkBox.setChecked(l_data.get(position).isSelected());
				
				final ViewHolder holder = l_holder;
				
				l_holder.rl_pin_unpin_layer.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						tempValues = l_data.get( position );						
						String file_name = tempValues.getCallFile();
						// The tag is "0" or "1", as set above, so l_ctag is the state shown before
						// this tap.
						int l_ctag = Integer.parseInt(""+v.getTag());
						
						// Drops the four-character ".amr" extension, so the last character is the
						// pin flag in the file name; for example "..._0.amr" gives flag 0.
						String local_file_name = file_name.substring(0, file_name.length()-4);
						char[] file_name_array = local_file_name.toCharArray();
						int pinned = Integer.parseInt(""+file_name_array[file_name_array.length-1]);
						// If the name's flag differs from the shown state, the flag is replaced
						// with the shown one, so that the service, which inverts the flag, renames
						// toward the opposite of what the user saw.
						if(pinned!= l_ctag){
							file_name = file_name.substring(0, file_name.length()-5);
							file_name = file_name + l_ctag + ".amr";
						}						
						// The rename happens in the background service, and the row's index goes
						// with it so the service can replace that entry.
						Intent l_int = new Intent(MyApplication.appContext,CallRecService.class);
						l_int.putExtra("action", "PIN_UNPIN");
						l_int.putExtra("mod_file",file_name);
						l_int.putExtra("position",position);
						MyApplication.appContext.startService(l_int);
						// The image, both tags and the entry are flipped now, without waiting for
						// the rename result.
						if(l_ctag ==  1){
							holder.imgPin.setImageResource(R.drawable.call_record_pin);
							holder.imgPin.setTag("0");
							holder.rl_pin_unpin_layer.setTag("0");
							tempValues.setPinnedFile("0");
						}else if(l_ctag == 0){
							holder.imgPin.setImageResource(R.drawable.call_record_greenpin);
							holder.imgPin.setTag("1") ;
							holder.rl_pin_unpin_layer.setTag("1");
							tempValues.setPinnedFile("1");
						}
					}
				});
				// A new listener is bound on every call, so the recycled row always reports its
				// current position.
				l_view.setOnClickListener(new OnItemClickListener(position));
	       }
	       return l_view;
       }   
       private class OnItemClickListener  implements View.OnClickListener{           
        private int mPosition;
        	OnItemClickListener(int position){
                mPosition = position;
            }
       
            @Override
            public void onClick(View arg0) {
      
                // Requires the hosting activity to be a CallRecorder.
                CallRecorder l_callrecorder = (CallRecorder)l_activity;
                l_callrecorder.onItemClick(mPosition);
            }
       }  
       
      /**
       * SELECT_ALL selects every item and SELECT_NONE clears every item; any other value does
       * nothing. selectSpinner runs once per item, so it never runs for an empty list.
       */
      public static void MultipleItems(int value) {
	       if (value == CallRecorder.SELECT_ALL) {
	           for (int i = 0; i < l_data.size(); i++) {
	               l_data.get(i).setSelected(true);
	               CallRecorder.selectSpinner(value);
	           }
	
	       } else if (value == CallRecorder.SELECT_NONE) {
	           for (int i = 0; i < l_data.size(); i++) {
	               l_data.get(i).setSelected(false);
	               CallRecorder.selectSpinner(value);
	           }
	       }
	   }
}
