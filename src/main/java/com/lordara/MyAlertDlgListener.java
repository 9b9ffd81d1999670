/*
 * Base click listener holding a MyAlertDlg so a subclass's onClick can close it through
 * dismissDlg; a null dialog makes dismissal do nothing.
 */
package com.lordara;

import android.view.View;

public abstract class MyAlertDlgListener implements View.OnClickListener 
{
	private MyAlertDlg dlg;
	public MyAlertDlgListener( MyAlertDlg dlg ) {
		this.dlg = dlg;
	}
	
	public void dismissDlg() {
		if( dlg != null ) {
			dlg.dismiss();
		}
	}
	
	public MyAlertDlg getMyAlertDlg() {
		return dlg;
	}
	
	@Override
	public abstract void onClick(View v);

}
