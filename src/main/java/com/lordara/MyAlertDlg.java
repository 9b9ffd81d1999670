/*
 * Wraps a non-cancelable AlertDialog whose settings are stored by setters before show(). Each
 * show() builds a new dialog, sizes its window to 80% of screen width, loads R.layout.dialog into
 * it and fills in message, optional title, optional custom content view and the buttons. Setters
 * called after show() do not change the dialog already on screen. dismiss, editTextSupport and
 * getWindow act on the dialog from the latest show(), and do nothing or return null before the
 * first one.
 */
package com.lordara;

import android.app.AlertDialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.driver.activity.R;

/**
 * @Description: 定制的Dialog
 */
public class MyAlertDlg {
	
	private Context ctx;
	/**
	 * Null until show() and replaced by a new dialog on every show().
	 */
	private AlertDialog    		   dialog = null;
	private boolean 		   showTitle = false;
	private String 			   title = "";
	private String 			   msg = "";
	private boolean    showCancleBtn = false;
	/**
	 * Only setContentView with a non-null view turns this on; when on, the message text is hidden.
	 */
	private boolean  showContentView;
	private View contentView;
	private View.OnClickListener   okListener = null;
	private View.OnClickListener cancelListener = null;

	public MyAlertDlg( Context ctx ) {
		this.ctx = ctx;
	}
	
	public void setTitle( String title ) {
		showTitle = true;
		this.title = title;
	}
	
	public void setMessage( String msg ) {
		this.msg = msg;
	}
	
	public void show() {
		dialog = new AlertDialog.Builder(ctx).create();
		dialog.setCancelable(false);
		dialog.setTitle("");
		// The window is resized and given its content after show(), so the custom layout takes the
		// place of the default alert content.
		dialog.show();
		
	    Window window = dialog.getWindow(); // 得到对话框窗口
	    DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
	    WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = 0.1f;  
        params.height =  WindowManager.LayoutParams.WRAP_CONTENT;
        // Example: a 1080-pixel-wide screen gives a dialog 864 pixels wide.
        params.width = (int)(dm.widthPixels * 0.8);
	    window.setAttributes(params);  
	    window.setGravity(Gravity.CENTER);
	    window.setContentView(R.layout.dialog);  
	    
	    TextView msgView = (TextView)window.findViewById(R.id.dlg_msg);
		msgView.setText(msg);
	    if( showTitle ) {
	    	TextView titleView = (TextView)window.findViewById(R.id.dlg_title);
		    titleView.setText(title);
		    titleView.setVisibility(View.VISIBLE);
	    }
	    if(showContentView) {
	    	msgView.setVisibility(View.GONE);
	    	LinearLayout contentContainer = (LinearLayout) window.findViewById(R.id.dlg_content_view);
	    	// On a second show() the view still sits in the first dialog's layout.
	    	if(this.contentView.getParent() != null) {
	    		((ViewGroup) this.contentView.getParent()).removeView(this.contentView);
	    	}
	    	contentContainer.addView(this.contentView);
	    	contentContainer.setVisibility(View.VISIBLE);
	    }
		Button okBtn = (Button)window.findViewById(R.id.dlg_positive_btn);
		// A caller's listener replaces the default dismiss, so it must close the dialog itself,
		// for example through MyAlertDlgListener.dismissDlg.
		if( okListener != null ) {
			okBtn.setOnClickListener(okListener);
		}
		else {
			okBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();	
				}
			});
		}
		
		// The cancel button is hidden unless showCancleBtn was called, and it can only dismiss.
		if( showCancleBtn ) {
			Button cancleBtn = (Button)window.findViewById(R.id.dlg_negative_btn);
			cancleBtn.setVisibility(View.VISIBLE);
			cancleBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();	
				}
			});
		}
	}

	public void editTextSupport() {
		if( dialog != null ) {
			// Clearing these flags lets an EditText in the content view take focus and bring up
			// the soft keyboard; it must be called after show().
			dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}
	}
	
	
	public void dismiss() {
		if( dialog != null ) {
			dialog.dismiss();
		}
	}
	
	public void setOkBtnListener( View.OnClickListener listener ) {okListener = listener;}
	
	public void showCancleBtn() {showCancleBtn = true;}

	/**
	 * A null view is ignored and leaves any earlier content view in place.
	 */
	public void setContentView(View contentView) {
		   if(contentView !=null ){
		    	showContentView=true;
		    	this.contentView=contentView;
		    }
		
	}
	
	public Window getWindow(){
		return dialog == null ? null : dialog.getWindow();
	}
	
	
}
