/*
 * Text field that sets MyApplication.APP_FONT as its typeface in each of the three standard view
 * constructors, so the font applies whether it is built from a layout or from code.
 */
package honest.call.recorder;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class CustomEditText extends EditText {


	// ---------- Constructors ---------- //
	public CustomEditText(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);

		this.setEditText();

	}

	public CustomEditText(Context context, AttributeSet attrs) {

		super(context, attrs);

		this.setEditText();

	}

	public CustomEditText(Context context) {

		super(context);

		this.setEditText();

	}

	// --------- Private methods --------- //
	private void setEditText() {

		this.setTypeface(MyApplication.APP_FONT);

	}
}
