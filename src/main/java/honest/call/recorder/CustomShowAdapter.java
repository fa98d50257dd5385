package honest.call.recorder;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

public class CustomShowAdapter extends ArrayAdapter<String> {

    private int l_hiding_item = 0;

    public CustomShowAdapter(Context context, int textViewResourceId, String[] objects, int l_hiding_item) {
    	
        super(context, textViewResourceId, objects);
        
        this.l_hiding_item = l_hiding_item;
    }

    /*note: if you modify the getview too, then it effects the shown item of spinner*/

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
    	
    	View v = null;
    	// The hidden position gets a blank View, so it is left out of the drop-down list but can
    	// still be the selection.
    	if(position == l_hiding_item){/*your  position of item you don't want to see*/
    		
    		v = new View(getContext());
    	}
    	else{
    		// Passes null, not convertView, so a recycled blank placeholder is never handed back
    		// for reuse.
    		v = super.getDropDownView(position, null, parent);
    	}
    	return v;
    }
}
