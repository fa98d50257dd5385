/*
 * Text view that sets MyApplication.APP_FONT as its typeface in each of the three standard view
 * constructors, so the font applies whether it is built from a layout or from code.
 */
package honest.call.recorder;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomTextView extends TextView {

	// ---------- Constructors ---------- //
	public CustomTextView(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);

		this.setTextView();

	}

	public CustomTextView(Context context, AttributeSet attrs) {

		super(context, attrs);

		this.setTextView();

	}

	public CustomTextView(Context context) {

		super(context);

		this.setTextView();

	}

	// --------- Private methods --------- //
	private void setTextView() {
		this.setTypeface(MyApplication.APP_FONT);
	}
}
