/*
 * Shows one picture full screen: the activity's only view is a new ImageView, and Glide loads the
 * image at the intent's "url" extra into it, scaled with fitCenter.
 */
package telbetec.nakshatra;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class ImageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView image = new ImageView(this);
        setContentView(image);
        Glide.with(this).load(getIntent().getStringExtra("url")).fitCenter().into(image);
    }
}
