/*
 * Two-button gender picker whose value is "m", "f", or "" before any choice. Clicking a button
 * stores its code, disables it and enables the other, so the disabled button marks the selection.
 * setSex goes through the same click path. An optional size attribute equal to "small" swaps in
 * the profile background selectors.
 */
package ru.velronex.shobla.ui.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import ru.velronex.shobla.R;
import ru.velronex.shobla.utils.TextHelper;

public class SexView extends RelativeLayout implements View.OnClickListener {

    private static final String SMALL = "small";
    private static final String SEX_UNKNOWN = "";
    private String mSex = SEX_UNKNOWN;

    public SexView(Context context) {
    	super(context);
        init(null);
    }

    public SexView(Context context, AttributeSet attrs) {
    	super(context, attrs);
        init(attrs);
    }

    public SexView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }
    
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public SexView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
	}
   
    private final void init(AttributeSet attr){
    	// size stays "" when there are no attributes; getString can return null, which the equals
    	// check with the constant first still handles.
    	String size = "";
    	if (attr != null) {
    		TypedArray ta = getContext().obtainStyledAttributes(attr, R.styleable.sex, 0, 0);
    		try {
                size = ta.getString(R.styleable.sex_size);
			} finally{
				// Recycling in finally releases the TypedArray even if reading fails.
				ta.recycle();
			}
    	}
    	
        LayoutInflater.from(getContext()).inflate(R.layout.view_sex_view, this, true);
        View male = findViewById(R.id.view_sexview_male);
        View female = findViewById(R.id.view_sexview_female);
        male.setOnClickListener(this);
        female.setOnClickListener(this);
        
        if (SMALL.equals(size)) {
        	male.setBackgroundResource(R.drawable.selector_profile_male);
        	female.setBackgroundResource(R.drawable.selector_profile_female);
		}
    }

    @Override
    public void onClick(final View buttonView) {
        switch (buttonView.getId()) {
        case R.id.view_sexview_male:
        	mSex = "m";
            // A disabled button takes no clicks, so the current choice cannot be clicked again.
            buttonView.setEnabled(false);
            findViewById(R.id.view_sexview_female).setEnabled(true);
            break;
        case R.id.view_sexview_female:
        	mSex = "f";
            buttonView.setEnabled(false);
            findViewById(R.id.view_sexview_male).setEnabled(true);
            break;
        default:
            break;
        }
    }
    
    public final String getSex(){
    	return mSex;
    }
    
    public final void setSex(String sex){
    	// An empty value cannot clear a choice, and repeating the current one does nothing.
    	if (TextHelper.isEmpty(sex) || sex.equals(mSex)) {
			return;
		}
    	
    	// Any non-empty value other than "f" selects male, so "x" becomes "m".
    	if ("f".equals(sex)) {
    		onClick(findViewById(R.id.view_sexview_female));
		} else{
			onClick(findViewById(R.id.view_sexview_male));
		}
    }

}
