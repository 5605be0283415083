/*
 * Checkbox that widens its touch area: getHitRect takes the usual rectangle and pushes its edges
 * out by 10 pixels on the left and 5 on the top, right and bottom.
 */
package cz.valrira.jolanda;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.CheckBox;

class CExtendedCheckBox extends CheckBox {

	public CExtendedCheckBox(Context context) {
		super(context);
	}

	public CExtendedCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CExtendedCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/*
	 * Expands clickable area in each direction.
	 * 
	 * @see android.view.View#getHitRect(android.graphics.Rect)
	 */
	@Override
	public void getHitRect(Rect _r) {
		final int shiftLeft = 10;
		final int shift = 5;
		super.getHitRect(_r);
		// Edges are moved only when a rectangle was passed in.
		if (_r != null) {
			_r.left -= shiftLeft;
			_r.right += shift;
			_r.top -= shift;
			_r.bottom += shift;
		}
	}

}
