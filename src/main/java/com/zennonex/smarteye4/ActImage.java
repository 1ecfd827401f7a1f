/*
 * Displays a Bitmap passed in the "bitmap" Parcelable extra, with a back button that finishes the
 * activity and analytics session calls on resume and pause.
 */
package com.zennonex.smarteye4;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.umeng.analytics.MobclickAgent;

public class ActImage extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_image);
        
        Button btnBack = (Button) findViewById(R.id.act_image_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ActImage.this.finish();
			}
        });
        
        ImageView iv = (ImageView) findViewById(R.id.act_image_view);
        // A missing extra yields null, which leaves the ImageView empty.
        Bitmap bitmap = getIntent().getParcelableExtra("bitmap");
        iv.setImageBitmap(bitmap);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
