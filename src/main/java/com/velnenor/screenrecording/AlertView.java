package com.velnenor.screenrecording;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

/**
 * Full-screen overlay alert added straight to the WindowManager as a system alert window, not
 * through an activity. Every way of closing it removes the view first and then calls the listener
 * given to showOnScreen.
 */
public class AlertView extends StaticAbsoluteLayout{
    public static final int TYPE_OK = 0;
    public static final int TYPE_YESNO = 1;
    public static final int TYPE_OKCANCEL = 2;
    public static final int TYPE_REMOVE_ACCOUNT = 3;
    public static final int NO_STYLE = 0;
    
    private ViewGroup mDimmedBack;
	
	public interface AlertViewListener{
		public void onAlertOK();
		public void onAlertCancel();
	}
	
	private AlertViewListener mListener = null;
	
	private int mTitleResId = 0;
	private int mMessageResId = 0;
	private int mIconResId = 0;
	private int mType = 0;
	
    private Button mButOK = null;
    private Button mButCancel = null;
    private TextView mTxtTitle = null;
    private TextView mTxtMessage = null;

	/**
	  * Creates alert with title, message and buttons
	  * @param context - context object of current activity 
	  * @param titleResId - the title of the message
	  * @param messageResId - the string resource id of the message
	  * @param iconResId - the icon resource id of the message
	  * @param listener - not stored; the listener is passed to showOnScreen
	  * @param type - one of the TYPE_ constants
	  */
	public AlertView(Context context, int titleResId, int messageResId, int iconResId, AlertViewListener listener, int type) {
		super(context);
		this.mTitleResId = titleResId;
		this.mMessageResId = messageResId;
		this.mIconResId = iconResId;
		this.mType = type;
	}

	
	/**
	 * Title-only form: the message and icon ids stay 0, so initControls keeps whatever text the
	 * layout gives the message view.
	 */
	public AlertView(Context context, int titleResId, int type) {
		super(context);
		this.mTitleResId = titleResId;
		this.mType = type;
	}

	/**
	 * Replaces the listener on every call. If inflation fails, nothing is added and no callback
	 * ever fires.
	 */
	public void showOnScreen(AlertViewListener listener, int textStyle){
        
		mListener = listener;
        WindowManager l_wmWManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display l_dispDisplay = l_wmWManager.getDefaultDisplay();        
        Point l_pxDisplaySize = new Point();
        l_dispDisplay.getSize(l_pxDisplaySize);
        int flag = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        // SHOW_WHEN_LOCKED lets the alert appear over the lock screen. MATCH_PARENT in both
        // directions lets the dimmed backdrop cover the whole screen and catch taps around the
        // dialog.
        flag |= (WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        WindowManager.LayoutParams l_wlpLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, flag, PixelFormat.TRANSLUCENT);
		setShowOnInternalOnlyFlag(l_wlpLayoutParams, true);
		l_wlpLayoutParams.gravity = Gravity.CENTER;
		// BEHIND takes the orientation of whatever is under the alert, so the alert never forces a
		// rotation itself.
		l_wlpLayoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_BEHIND;
		setShowOnMultiusersFlag(l_wlpLayoutParams, true);
       
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
        View l_vViewLayout = null;
		if(inflater!=null){
			l_vViewLayout = inflater.inflate(R.layout.alert_dialog_layout, null);
		}
		if(l_vViewLayout!=null){
		    // Must run before the text style is applied, because it assigns mTxtTitle. The layout
		    // needs an alert_title view whenever textStyle is not NO_STYLE.
		    initControls(l_vViewLayout);		    
		    addView(l_vViewLayout,LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		    if(textStyle != NO_STYLE){
                mTxtTitle.setTextAppearance(mContext, textStyle);
            }
		    // Added to the window last, so the view is already filled in when it first appears.
		    l_wmWManager.addView(this, l_wlpLayoutParams);
		}			
	}
	
    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        boolean l_bRes = false;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                removeFromScreen();
                if(mListener!=null){
                    mListener.onAlertCancel();
                }
            }
            l_bRes = true;
        }
        return l_bRes;
    }
    
    /**
     * Every control is optional: an id missing from the layout is skipped. Types outside the TYPE_
     * constants keep the layout's own labels.
     */
    private void initControls(View l_vViewLayout){
    	mButOK = (Button)l_vViewLayout.findViewById(R.id.alert_button_ok);
        if(mButOK != null){
        	 switch (mType) {
				case TYPE_OKCANCEL:
				case TYPE_OK:
					mButOK.setText(R.string.alert_ok_label);
					break;
				case TYPE_YESNO:
					mButOK.setText(R.string.alert_yes_label);
					break;
				case TYPE_REMOVE_ACCOUNT:
					mButOK.setText(R.string.alert_view_deleting_account_remove_account);
					break;
				default:
					break;
				}
        	
        	
            mButOK.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeFromScreen();
                    if(mListener!=null){
                        mListener.onAlertOK();
                    }
                }
            });
           
        }
        mButCancel = (Button) l_vViewLayout.findViewById(R.id.alert_button_cancel);
        if(mButCancel != null){
			// TYPE_OK hides Cancel and gives it no click handler.
			if (mType == TYPE_OK){
				mButCancel.setVisibility(View.GONE);
			}else{
				switch (mType) {
				case TYPE_OKCANCEL:
				case TYPE_REMOVE_ACCOUNT:
					mButCancel.setText(R.string.alert_cancel_label);
					break;
				case TYPE_YESNO:
					mButCancel.setText(R.string.alert_no_label);
					break;					
				default:
					break;
				}
			
            
             mButCancel.setOnClickListener(new OnClickListener() {
                 @Override
                 public void onClick(View v) {
                     removeFromScreen();
                     if(mListener!=null){
                         mListener.onAlertCancel();
                     }
                 }
             });
            }
            
        }
        mTxtTitle = (TextView) l_vViewLayout.findViewById(R.id.alert_title);
        // A resource id of 0 means "not given", so the layout text is kept.
        if(mTxtTitle != null && mTitleResId != 0){
        	mTxtTitle.setText(mTitleResId);
        }
        
        mTxtMessage = (TextView) l_vViewLayout.findViewById(R.id.alert_message);
        if(mTxtMessage != null && mMessageResId != 0){
        	mTxtMessage.setText(mMessageResId);
        }
        
        // A tap on the dimmed backdrop counts as cancel, the same as Back.
        mDimmedBack = (ViewGroup) l_vViewLayout.findViewById(R.id.alert_dimmed_back);
        if(mDimmedBack != null){
            mDimmedBack.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeFromScreen();
                    if(mListener!=null){
                        mListener.onAlertCancel();
                    }
                }
            });
        }    	
    }	
}
